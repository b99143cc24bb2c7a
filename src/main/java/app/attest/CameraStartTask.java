/*
 * Starts the camera for ProofCamActivity. It narrows the requested zoom to float, creates a new
 * LifecycleHolder and a mode 2 ShotCallback, and takes the shared camera provider's initialization
 * future, creating it on first use. A future derived from it runs CameraBindTask on the activity's
 * main executor, and that task binds the camera and reports the shot through the callback.
 */
package app.attest;

import com.fortress.attestsample.ProofCamActivity;

import java.util.concurrent.Executor;

import m.r_2;

public final class CameraStartTask implements Runnable {
    public final ProofCamActivity activity;
    public final boolean useFrontCamera;
    public final double zoomRatio;

    public CameraStartTask(ProofCamActivity proofCamActivity, boolean z, double d) {
        this.activity = proofCamActivity;
        this.useFrontCamera = z;
        this.zoomRatio = d;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProofCamActivity activity = this.activity;
        boolean z = this.useFrontCamera;
        double d = this.zoomRatio;
        U.a_2.h(activity, "this$0");
        // Range checking of this narrowed value happens later in CameraBindTask, against the
        // camera's own limits.
        float zoom = (float) d;
        ShotCallback shotCallback = new ShotCallback(activity, 2);
        // Each start creates its own LifecycleHolder, so separate starts never share an owner.
        LifecycleHolder lifecycleHolder = new LifecycleHolder();
        Executor mainExecutor = B.a_2.a(activity);
        U.a_2.g(mainExecutor, "getMainExecutor(...)");
        androidx.camera.lifecycle.e_2 cameraProvider = androidx.camera.lifecycle.e_2.e;
        Object lock = cameraProvider.a;
        A.l_2 initFuture;
        // Start the camera provider's initialization only once.
        synchronized (lock) {
            // Reading and setting b under the provider's lock makes concurrent starts share one
            // init future instead of each creating one.
            initFuture = cameraProvider.b;
            if (initFuture == null) {
                r_2 providerFactory = new r_2(activity);
                initFuture = X.a_2.i(new androidx.camera.lifecycle.d_2(cameraProvider, providerFactory, 0));
                cameraProvider.b = initFuture;
            }
        }

        androidx.camera.lifecycle.c_2 applyFunction = new androidx.camera.lifecycle.c_2(activity, 0);
        q.a_2 directExecutor = q.f_2.a();
        r.b_2 providerFuture = r.f_2.f(initFuture, new F.f_2(applyFunction, 29), directExecutor);
        // CameraBindTask receives providerFuture both as the future it listens to and as the one
        // it reads in run().
        providerFuture.a(new CameraBindTask(lifecycleHolder, providerFuture, z, zoom, mainExecutor, shotCallback), mainExecutor);
    }
}
