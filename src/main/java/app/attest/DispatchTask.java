/*
 * Runs one of four unrelated continuations chosen by mode, casting the four Object fields to
 * whatever that mode needs. Callers must pass the types that branch expects, or a
 * ClassCastException is thrown when it runs. Mode 0 continues the camera chain from
 * CameraBindTask. Mode 1 confirms a saved file and may offer to send it. Mode 2 releases a
 * camera's configure-for-close session and joins two futures, and the default initializes a GL
 * renderer and reports to a completer.
 */
package app.attest;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fortress.attestsample.ProofCamActivity;

import capture.CameraResultRunnable;

import androidx.camera.core.DynamicRange;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.utils.executor.CameraXExecutors;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import camera.CameraImpl;
import camera.CaptureSession;

import render.SurfaceProcessor;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DispatchTask implements Runnable {
    public final int mode;
    public final Object receiver;
    public final Object value;
    public final Object extra;
    public final Object callback;

    /**
     * Arguments map to receiver, value, extra and callback in that order, then mode;
     * CameraBindTask passes the built ImageCapture, the main executor, the owner and the done
     * callback with mode 0.
     */
    public DispatchTask(Object receiver, Object value, Object extra, Object callback, int mode) {
        this.mode = mode;
        this.receiver = receiver;
        this.value = value;
        this.extra = extra;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Object extra = this.extra;
        Object callback = this.callback;
        Object receiver = this.receiver;
        Object value = this.value;

        switch (this.mode) {
            case 0: {
                ImageCapture ic = (ImageCapture) receiver;
                Intrinsics.checkNotNullParameter(ic, "$ic");
                Executor main = (Executor) value;
                Intrinsics.checkNotNullParameter(main, "$main");
                LifecycleHolder owner = (LifecycleHolder) extra;
                Intrinsics.checkNotNullParameter(owner, "$owner");
                Function1 done = (Function1) callback;
                Intrinsics.checkNotNullParameter(done, "$done");

                // done must be a ShotCallback for this cast; CameraResultRunnable in mode 1 gets
                // it together with the owner and is run through ImageCapture.takePicture on the
                // main executor.
                ic.takePicture(main, new CameraResultRunnable(owner, (ShotCallback) done, 1));
                return;
            }
            case 1: {
                ProofCamActivity activity = (ProofCamActivity) receiver;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                String where = (String) value;
                Intrinsics.checkNotNullParameter(where, "$where");
                ProofCamBridge bridge = (ProofCamBridge) extra;
                Intrinsics.checkNotNullParameter(bridge, "this$1");
                Uri uri = (Uri) callback;
                Intrinsics.checkNotNullParameter(uri, "$uri");

                // The saved location is shown exactly as given.
                Toast.makeText(activity, "Saved: ".concat(where), Toast.LENGTH_SHORT).show();
                // Only names ending in .fseal.json open a chooser to send the content URI; other
                // saves stop at the toast.
                if ((where.endsWith(".fseal.json"))) {
                    try {
                        // The receiving app gets read access to the URI; if the chooser cannot
                        // start, the throwable is dropped and only the toast remains.
                        activity.startActivity(Intent.createChooser(new Intent("android.intent.action.SEND")
                                .setType("application/json")
                                .putExtra("android.intent.extra.STREAM", uri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Send seal file"));
                        return;
                    } catch (Throwable ex) {
                        return;
                    }
                }
                return;
            }
            case 2: {
                CameraImpl camera = (CameraImpl) receiver;
                CaptureSession session = (CaptureSession) value;
                // The session leaves the camera's configuring set before releaseSession supplies
                // the future joined below.
                camera.configuringForClose.remove(session);

                ListenableFuture releaseFuture = camera.releaseSession(session);
                DeferrableSurface surface = (DeferrableSurface) extra;

                // surface.close() is called before its termination future is read into the
                // joined list.
                surface.close();
                List futures = Arrays.asList(new ListenableFuture[]{releaseFuture, Futures.nonCancellationPropagating(surface.getTerminationFuture())});

                // callback must be a Runnable; it is attached to successfulAsList over a copied
                // list of both futures, with the direct executor.
                Futures.successfulAsList(new ArrayList<>(futures)).addListener((Runnable) callback, CameraXExecutors.directExecutor());
                return;
            }
            default: {
                DynamicRange dynamicRange = (DynamicRange) value;
                Map shaderOverrides = (Map) extra;
                CallbackToFutureAdapter.Completer completer = (CallbackToFutureAdapter.Completer) callback;

                SurfaceProcessor processor = (SurfaceProcessor) receiver;
                processor.getClass();
                try {
                    // completer.set(null) is reached only when init returns normally; a
                    // RuntimeException goes to completer.setException, while Errors are not caught
                    // here.
                    processor.glRenderer.init(dynamicRange, shaderOverrides);
                    completer.set(null);
                    return;
                } catch (RuntimeException ex) {
                    completer.setException(ex);
                    return;
                }
            }
        }
    }
}
