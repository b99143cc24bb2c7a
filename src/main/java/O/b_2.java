/*
 * A failed result inside an O.c_2: a is the Throwable that ended the step.
 */
package O;

public final class b_2 {
    public final Throwable a;

    public b_2(Throwable th) {
        this.a = th;
    }
}
