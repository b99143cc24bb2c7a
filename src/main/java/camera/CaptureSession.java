/*
 * A capture session that a CameraImpl releases (CameraX keeps its form package-private).
 */
package camera;

public interface CaptureSession {
}
