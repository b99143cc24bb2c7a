/*
 * One asset rule: a request matches when its scheme is https (or http with a set), its authority
 * is b and its path starts with c; d then serves it.
 */
package J;

public final class e_2 {
    public final boolean a;
    public final String b;
    public final String c;
    public final d_2 d;

    public e_2(boolean httpAllowed, String authority, String pathPrefix, d_2 handler) {
        this.a = httpAllowed;
        this.b = authority;
        this.c = pathPrefix;
        this.d = handler;
    }
}
