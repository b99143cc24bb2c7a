/*
 * Serves a matched asset rule from the app's assets; a holds the Context whose assets are opened.
 */
package J;

public final class d_2 {
    public final F.f_2 a;

    public d_2(F.f_2 context) {
        this.a = context;
    }
}
