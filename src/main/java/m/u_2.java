/*
 * The configuration a w.g_2 renderer is initialized with (CameraX keeps its form package-private).
 */
package m;

public interface u_2 {
}
