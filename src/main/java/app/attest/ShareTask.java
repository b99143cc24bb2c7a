/*
 * Opens a share chooser for one content URI, with a MIME type and accompanying text, started from
 * the given ProofCamActivity.
 */
package app.attest;

import android.content.Intent;
import android.net.Uri;

import com.fortress.attestsample.ProofCamActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ShareTask implements Runnable {
    public final ProofCamBridge owner;
    public final ProofCamActivity activity;
    public final String mimeType;
    public final Uri uri;
    public final String text;

    public ShareTask(ProofCamBridge owner, ProofCamActivity activity, String mimeType, Uri uri, String text) {
        this.owner = owner;
        this.activity = activity;
        this.mimeType = mimeType;
        this.uri = uri;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProofCamBridge owner = this.owner;
        Uri uri = this.uri;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        ProofCamActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$1");
        String mimeType = this.mimeType;
        Intrinsics.checkNotNullParameter(mimeType, "$mime");
        String text = this.text;
        Intrinsics.checkNotNullParameter(text, "$text");
        // Any throwable from building or starting the chooser is swallowed, so a failed share
        // shows nothing to the user.
        try {
            // The chosen app gets read access to a content URI it does not own, and the text
            // travels alongside as EXTRA_TEXT.
            Intent send = new Intent("android.intent.action.SEND").setType(mimeType).putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.TEXT", text).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, "Share"));
        } catch (Throwable unused) {
        }
    }
}
