/*
 * The operation a w.g_2 renderer is initialized with (CameraX keeps its form package-private).
 */
package w;

public interface j_2 {
}
