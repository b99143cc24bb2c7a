/*
 * A key of an f.y_2's pending set (CameraX keeps its form package-private).
 */
package f;

public interface e0 {
}
