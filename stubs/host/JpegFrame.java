/*
 * Stand-in for the camera device's output, which is not here: one captured JPEG frame as the
 * ImageProxy that CameraX hands to ImageCapture's callback, with the encoded file in one plane.
 */
package host;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import java.nio.ByteBuffer;

public final class JpegFrame implements ImageProxy {
    private final byte[] jpeg;
    public boolean closed;

    public JpegFrame(byte[] jpeg) {
        this.jpeg = jpeg;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public Rect getCropRect() {
        return new Rect();
    }

    @Override
    public void setCropRect(Rect rect) {
    }

    @Override
    public int getFormat() {
        return ImageFormat.JPEG;
    }

    /**
     * Height and width are fixed at zero, whereas a real CameraX ImageProxy reports the frame's
     * size.
     */
    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public PlaneProxy[] getPlanes() {
        ByteBuffer buffer = ByteBuffer.wrap(jpeg).asReadOnlyBuffer();
        return new PlaneProxy[]{new PlaneProxy() {
            @Override
            public int getRowStride() {
                return 0;
            }

            @Override
            public int getPixelStride() {
                return 0;
            }

            @Override
            public ByteBuffer getBuffer() {
                return buffer;
            }
        }};
    }

    /**
     * Null here, whereas CameraX's ImageProxy gives a non-null ImageInfo.
     */
    @Override
    public ImageInfo getImageInfo() {
        return null;
    }

    @Override
    public Image getImage() {
        return null;
    }
}
