/*
 * Holds one value: the asset rules, the Context an asset handler opens assets from, or the last
 * native shot.
 */
package app.attest;

public final class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
