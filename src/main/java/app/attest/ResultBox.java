/*
 * Boxes a step's result for a Function1 callback, as kotlin.Result does: value holds the result,
 * or a Failure. Java cannot box a kotlin.Result, so this holder stands in for it.
 */
package app.attest;

public final class ResultBox {
    public final Object value;

    public ResultBox(Object value) {
        this.value = value;
    }
}
