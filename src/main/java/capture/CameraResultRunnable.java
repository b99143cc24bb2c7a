/*
 * Receives ImageCapture.takePicture's outcome on the main executor. A captured JPEG becomes a
 * ShotImage of its bytes and their lowercase sha256 hex; an error becomes a Failure. Either ends
 * the capture through CaptureEnd.finish, which hands it to the ShotCallback.
 */
package capture;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;

import app.attest.Failure;
import app.attest.FormatFunction;
import app.attest.LifecycleHolder;
import app.attest.ShotCallback;
import app.attest.ShotImage;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public final class CameraResultRunnable extends ImageCapture.OnImageCapturedCallback {
    public final LifecycleHolder owner;
    public final ShotCallback callback;
    public final int mode;

    public CameraResultRunnable(LifecycleHolder owner, ShotCallback callback, int mode) {
        this.owner = owner;
        this.callback = callback;
        this.mode = mode;
    }

    @Override // androidx.camera.core.ImageCapture.OnImageCapturedCallback
    public void onCaptureSuccess(ImageProxy image) {
        Object result;
        try {
            // A JPEG capture has a single plane holding the whole encoded file.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            StringBuilder sha = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                sha.append(FormatFunction.HEX_BYTE.invoke(b));
            }
            result = new ShotImage(bytes, sha.toString());
        } catch (Exception ex) {
            result = new Failure(ex);
        } finally {
            image.close();
        }
        CaptureEnd.finish(owner, callback, result);
    }

    @Override // androidx.camera.core.ImageCapture.OnImageCapturedCallback
    public void onError(ImageCaptureException exception) {
        CaptureEnd.finish(owner, callback, new Failure(exception));
    }
}
