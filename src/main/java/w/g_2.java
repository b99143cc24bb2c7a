/*
 * The GL renderer step that DispatchTask's default mode runs: a is the renderer, and l(config,
 * operation) initializes it. CameraX keeps its form package-private, so only the members
 * DispatchTask calls are declared.
 */
package w;

public abstract class g_2 {
    public g_2 a;

    public abstract void l(m.u_2 config, j_2 operation);
}
