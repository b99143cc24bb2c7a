/*
 * Ends a native capture: the owner's lifecycle moves to DESTROYED, so CameraX unbinds what was
 * bound to it, and the result (a ShotImage, or an O.b_2 failure) reaches done inside an O.c_2.
 */
package m;

import androidx.lifecycle.Lifecycle;

import app.attest.LifecycleHolder;

import kotlin.jvm.functions.Function1;

public final class c_2 {
    public static void k(LifecycleHolder owner, Function1 done, Object result) {
        // A registry still INITIALIZED has nothing bound and cannot move down to DESTROYED.
        if (owner.registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        }
        done.invoke(new O.c_2(result));
    }
}
