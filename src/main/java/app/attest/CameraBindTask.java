/*
 * Runs on the main executor once the camera provider future completes, and binds a camera to the
 * given owner. It builds an ImageCapture from its Builder with OPTION_IMAGE_CAPTURE_MODE set to
 * CAPTURE_MODE_MAXIMIZE_QUALITY and moves the owner's registry to STARTED before binding. It
 * then chooses the front or back selector and clamps the requested zoom into the camera's range.
 * DispatchTask mode 0 continues after the zoom call. Any exception instead reaches onDone wrapped
 * in a Failure through CaptureEnd.finish.
 */
package app.attest;

import java.util.concurrent.Executor;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.ImageCaptureConfig;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.Lifecycle;

import capture.CaptureEnd;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CameraBindTask implements Runnable {
    public final LifecycleHolder owner;
    public final ListenableFuture<ProcessCameraProvider> future;
    public final boolean frontCamera;
    public final float zoomRatio;
    public final Executor mainExecutor;
    public final Function1 onDone;

    public CameraBindTask(LifecycleHolder owner, ListenableFuture<ProcessCameraProvider> future, boolean frontCamera, float zoomRatio, Executor mainExecutor, ShotCallback onDone) {
        this.owner = owner;
        this.future = future;
        this.frontCamera = frontCamera;
        this.zoomRatio = zoomRatio;
        this.mainExecutor = mainExecutor;
        this.onDone = onDone;
    }

    @Override // java.lang.Runnable
    public final void run() {
        LifecycleHolder owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "$owner");
        ListenableFuture<ProcessCameraProvider> future = this.future;
        Intrinsics.checkNotNullParameter(future, "$future");
        Executor executor = this.mainExecutor;
        Intrinsics.checkNotNullParameter(executor, "$main");
        Function1 done = this.onDone;
        Intrinsics.checkNotNullParameter(done, "$done");
        try {
            ImageCapture.Builder builder = new ImageCapture.Builder();
            builder.getMutableConfig().insertOption(ImageCaptureConfig.OPTION_IMAGE_CAPTURE_MODE, ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
            ImageCapture imageCapture = builder.build();
            owner.registry.setCurrentState(Lifecycle.State.STARTED);
            Camera camera = future.get().bindToLifecycle(owner, this.frontCamera ? CameraSelector.DEFAULT_FRONT_CAMERA : CameraSelector.DEFAULT_BACK_CAMERA, imageCapture);
            ZoomState state = camera.getCameraInfo().getZoomState().getValue();
            float zoom;
            // With no zoom state available, the ratio falls back to 1.0 and the requested zoom is
            // ignored.
            if (state == null) {
                zoom = 1.0f;
            } else {
                // Clamp the requested zoom ratio into the camera's supported range.
                float min = state.getMinZoomRatio();
                float max = state.getMaxZoomRatio();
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
            // DispatchTask mode 0 runs on the main executor and carries imageCapture, the
            // executor, the owner and onDone on to the capture step.
            camera.getCameraControl().setZoomRatio(zoom).addListener(new DispatchTask(imageCapture, executor, owner, done, 0), executor);
        } catch (Exception ex) {
            // Failures from future.get(), binding or the range check all end here, and
            // ShotCallback reports them to the page as an error.
            CaptureEnd.finish(owner, done, new Failure(ex));
        }
    }
}
