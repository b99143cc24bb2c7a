/*
 * Hands the result of an asynchronous step to the owning activity, with mode choosing the target.
 * Mode 1 forwards a String to MainActivity.handleResult. Any other mode treats the argument as a
 * capture result for ProofCamActivity. On success the shot is stored in shotHolder under its lock,
 * where AssetWebViewClient reads it to serve /native/last-shot.jpg, and in either case the page is
 * told through window.__nativeShot.
 */
package app.attest;

import android.app.Activity;
import android.webkit.WebView;

import com.fortress.attestsample.MainActivity;
import com.fortress.attestsample.ProofCamActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ShotCallback extends Lambda implements Function1 {
    public final Activity activity;
    /**
     * 1 selects the MainActivity path; any other value, such as the 2 used by CameraStartTask,
     * selects the ProofCamActivity path.
     */
    public final int mode;

    public ShotCallback(Activity activity, int i) {
        super(1);
        this.mode = i;
        this.activity = activity;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object arg) {
        try {
            switch (this.mode) {
                case 1: {
                    String line = (String) arg;
                    Intrinsics.checkNotNullParameter(line, "it");
                    ((MainActivity) this.activity).handleResult(line);
                    return Unit.INSTANCE;
                }
                default: {
                    Object value = ((ResultBox) arg).value;
                    ProofCamActivity proofCamActivity = (ProofCamActivity) this.activity;
                    // A Failure value carries the failure in its field exception; any other value
                    // is cast to ShotImage as the shot itself.
                    Throwable exceptionOrNull = value instanceof Failure ? ((Failure) value).exception : null;
                    JSONObject message;
                    if (exceptionOrNull == null) {
                        // Keep the latest shot so the page can load it from the native path.
                        ShotImage shotImage = (ShotImage) value;
                        ValueHolder shotHolder = proofCamActivity.shotHolder;
                        // Locking the holder pairs with the synchronized read in
                        // AssetWebViewClient.shouldInterceptRequest, which runs on the WebView's
                        // request thread.
                        synchronized (shotHolder) {
                            Intrinsics.checkNotNullParameter(shotImage, "s");
                            shotHolder.value = shotImage;
                        }
                        // The page gets only the hash and a relative URL, then fetches the bytes
                        // from that path, which shouldInterceptRequest answers from the holder.
                        message = new JSONObject().put("sha256", shotImage.sha256).put("url", "/native/last-shot.jpg");
                    } else {
                        message = new JSONObject().put("error", exceptionOrNull.toString());
                    }
                    WebView webView = proofCamActivity.web;
                    if (webView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("web");
                        throw null;
                    }
                    // The JSON text is inlined as a script object literal, and the && makes the
                    // call a no-op when the page has not defined window.__nativeShot.
                    webView.evaluateJavascript("window.__nativeShot && window.__nativeShot(" + message + ")", null);
                    return Unit.INSTANCE;
                }
            }
        } catch (JSONException ex) {
            // JSONObject.put declares a checked JSONException that a() cannot declare, so it
            // leaves as the same exception object.
            throw rethrow(ex);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
