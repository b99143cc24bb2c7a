/*
 * Runs on the main executor once the camera provider future completes, and binds a camera to the
 * given owner. It builds an A_2 from an e.a_2 with option I_2.F set to 0 and moves the owner's
 * registry to STARTED before binding. It then chooses the front or back selector and clamps the
 * requested zoom into the camera's range. DispatchTask mode 0 continues after the zoom call. Any
 * exception instead reaches onDone wrapped in O.b_2 through m.c_2.k.
 */
package app.attest;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import m.A_2;
import m.Z;

import o.I_2;

public final class CameraBindTask implements Runnable {
    public final LifecycleHolder owner;
    public final N.a_2 future;
    public final boolean frontCamera;
    public final float zoomRatio;
    public final Executor mainExecutor;
    public final T.a_2 onDone;

    public CameraBindTask(LifecycleHolder lifecycleHolder, r.b_2 listenableFuture, boolean z, float zoom, Executor executor, ShotCallback callback) {
        this.owner = lifecycleHolder;
        this.future = listenableFuture;
        this.frontCamera = z;
        this.zoomRatio = zoom;
        this.mainExecutor = executor;
        this.onDone = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LifecycleHolder owner = this.owner;
        U.a_2.h(owner, "$owner");
        Future future = this.future;
        U.a_2.h(future, "$future");
        Executor executor = this.mainExecutor;
        U.a_2.h(executor, "$main");
        T.a_2 function1 = this.onDone;
        U.a_2.h(function1, "$done");
        try {
            e.a_2 configAccess = new e.a_2(3);
            o.c_2 configBackedOption = I_2.F;
            Integer optionValue = 0;
            configAccess.b.q(configBackedOption, optionValue);
            A_2 build = configAccess.b();
            owner.registry.d(androidx.lifecycle.i_2.STARTED);
            m.j_2 bindToLifecycle = ((androidx.camera.lifecycle.e_2) future.get()).b(owner, this.frontCamera ? m.n_2.b : m.n_2.c, build);
            Z state = (Z) bindToLifecycle.a().h().d();
            float zoom;
            // With no zoom state available, the ratio falls back to 1.0 and the requested zoom is
            // ignored.
            if (state == null) {
                zoom = 1.0f;
            } else {
                // Clamp the requested zoom ratio into the camera's supported range.
                float min = state.c();
                float max = state.b();
                // An empty range, e.g. min 2.0 and max 1.0, throws here and is caught below, so
                // onDone receives it as a failure.
                if (min > max) {
                    throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + max
                            + " is less than minimum " + min + ".");
                }
                // With a range of 1.0 to 8.0, a request of 0.5 becomes 1.0, 10 becomes 8.0 and 3.0
                // stays 3.0.
                float requested = this.zoomRatio;
                if (requested < min) {
                    zoom = min;
                } else if (requested > max) {
                    zoom = max;
                } else {
                    zoom = requested;
                }
            }
            // DispatchTask mode 0 runs on the main executor and carries build, the executor, the
            // owner and onDone on to the capture step.
            bindToLifecycle.b().c(zoom).a(new DispatchTask(build, executor, owner, function1, 0), executor);
        } catch (Exception ex) {
            // Failures from future.get(), binding or the range check all end here, and
            // ShotCallback reports them to the page as an error.
            m.c_2.k(owner, function1, new O.b_2(ex));
        }
    }
}
