/*
 * Handles a click by asking a camera app to write a full-size photo into the activity's photo
 * file. The file is exposed through a FileProvider authority made of the package name plus
 * ".files", and the result returns to the activity under request code 7.
 */
package app.attest;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import com.fortress.attestsample.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class CaptureClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public CaptureClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", activity.photoFile.getValue());
        // The write grant lets the camera app write through the content URI it does not own.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", uri).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
        activity.startActivityForResult(intent, 7);
    }
}
