/*
 * Stand-in for the camera app, which lies outside the program: it answers the activity's
 * ACTION_IMAGE_CAPTURE request by writing a JPEG to the request's EXTRA_OUTPUT URI and returning
 * RESULT_OK, or, given no photo, by returning RESULT_CANCELED with nothing written.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class CameraApp {
    private CameraApp() {
    }

    /** A small JPEG photo of one colour. */
    public static byte[] photo(Color colour) throws IOException {
        BufferedImage image = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 12; y++) {
                image.setRGB(x, y, colour.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Answers the capture request that the activity started last; returns its request code. */
    public static int answer(Activity activity, byte[] jpeg) throws IOException {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            throw new IllegalStateException("no photo was asked for");
        }
        if (jpeg != null) {
            Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(jpeg);
            }
        }
        shadow.receiveResult(request.intent, jpeg == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
        return request.requestCode;
    }
}
