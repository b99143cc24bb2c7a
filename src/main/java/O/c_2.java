/*
 * Boxes a step's result for a Function1 callback, as kotlin.Result does: a holds the value, or an
 * O.b_2 for a failure. Java cannot box a kotlin.Result, so this holder stands in for it.
 */
package O;

public final class c_2 {
    public final Object a;

    public c_2(Object obj) {
        this.a = obj;
    }
}
