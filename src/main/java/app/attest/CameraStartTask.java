/*
 * Starts the camera for ProofCamActivity. It narrows the requested zoom to float, creates a new
 * LifecycleHolder and a mode 2 ShotCallback, and takes the shared camera provider's initialization
 * future, creating it on first use. A listener on it runs CameraBindTask on the activity's
 * main executor, and that task binds the camera and reports the shot through the callback.
 */
package app.attest;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;

import com.fortress.attestsample.ProofCamActivity;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class CameraStartTask implements Runnable {
    public final ProofCamActivity activity;
    public final boolean useFrontCamera;
    public final double zoomRatio;

    public CameraStartTask(ProofCamActivity activity, boolean useFrontCamera, double zoomRatio) {
        this.activity = activity;
        this.useFrontCamera = useFrontCamera;
        this.zoomRatio = zoomRatio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        ProofCamActivity activity = this.activity;
        Intrinsics.checkNotNullParameter(activity, "this$0");
        // Range checking of this narrowed value happens later in CameraBindTask, against the
        // camera's own limits.
        float zoom = (float) this.zoomRatio;
        ShotCallback shotCallback = new ShotCallback(activity, 2);
        // Each start creates its own LifecycleHolder, so separate starts never share an owner.
        LifecycleHolder lifecycleHolder = new LifecycleHolder();
        Executor mainExecutor = ContextCompat.getMainExecutor(activity);
        Intrinsics.checkNotNullExpressionValue(mainExecutor, "getMainExecutor(...)");
        // Start the camera provider's initialization only once: ProcessCameraProvider shares one
        // init future between concurrent starts instead of each creating one.
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(activity);
        // CameraBindTask receives providerFuture both as the future it listens to and as the one
        // it reads in run().
        providerFuture.addListener(new CameraBindTask(lifecycleHolder, providerFuture, this.useFrontCamera, zoom, mainExecutor, shotCallback), mainExecutor);
    }
}
