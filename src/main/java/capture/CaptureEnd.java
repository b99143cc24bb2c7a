/*
 * Ends a native capture: the owner's lifecycle moves to DESTROYED, so CameraX unbinds what was
 * bound to it, and the result (a ShotImage, or a Failure) reaches done inside a ResultBox.
 */
package capture;

import androidx.lifecycle.Lifecycle;

import app.attest.LifecycleHolder;
import app.attest.ResultBox;

import kotlin.jvm.functions.Function1;

public final class CaptureEnd {
    public static void finish(LifecycleHolder owner, Function1 done, Object result) {
        // A registry still INITIALIZED has nothing bound and cannot move down to DESTROYED.
        if (owner.registry.getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
            owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        }
        done.invoke(new ResultBox(result));
    }
}
