/*
 * Serves a matched asset rule from the app's assets; context holds the Context whose assets are
 * opened.
 */
package app.attest;

public final class AssetsPathHandler {
    public final ValueHolder context;

    public AssetsPathHandler(ValueHolder context) {
        this.context = context;
    }
}
