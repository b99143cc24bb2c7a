/*
 * Supplies its own lifecycle registry, which CameraBindTask moves to STARTED before binding.
 */
package app.attest;

public final class LifecycleHolder implements androidx.lifecycle.l_2 {
    public final androidx.lifecycle.n_2 registry = new androidx.lifecycle.n_2(this);
}
