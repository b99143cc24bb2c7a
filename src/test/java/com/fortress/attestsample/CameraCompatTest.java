/*
 * Checks CameraCompat's static helpers under Robolectric. The quirk test feeds it
 * CharacteristicsMaps at two hardware levels. The request test builds a Camera2 CaptureRequest
 * from a RequestConfig on a shadow camera, including the cases that give null or throw. The last
 * two tests cover the futures runWithHooks returns and the context, proxy and file-writing
 * helpers.
 */
package com.fortress.attestsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.Surface;

import androidx.camera.core.impl.DeferrableSurface;
import androidx.camera.core.impl.ImmediateSurface;
import androidx.camera.core.impl.MutableOptionsBundle;

import app.camera.compat.CameraCompat;
import camera2.CaptureKeys;
import camerainfo.CharacteristicsMap;
import core.CaptureConfig;
import core.RequestConfig;
import futures.Completer;
import futures.HookResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

@RunWith(RobolectricTestRunner.class)
public class CameraCompatTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets only the hardware level and a back-facing lens; every other characteristic is left
     * unset.
     */
    private static CameraCharacteristics characteristics(int level) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        return characteristics;
    }

    /**
     * Registers camera "0" at FULL level and opens it, so createCaptureRequest has a real
     * CameraDevice to build from.
     */
    private CameraDevice openCamera() throws Exception {
        CameraManager manager = app.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", characteristics(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL));
        CameraDevice[] opened = new CameraDevice[1];
        manager.openCamera("0", new CameraDevice.StateCallback() {
            public void onOpened(CameraDevice device) { opened[0] = device; }
            public void onDisconnected(CameraDevice device) { }
            public void onError(CameraDevice device, int error) { }
        }, null);
        // With a null handler, onOpened is posted to the calling thread's looper, the main one
        // here. Idling it runs the callback before opened[0] is read.
        shadowOf(Looper.getMainLooper()).idle();
        return opened[0];
    }

    @Test
    public void legacyCamerasGetTheirQuirksInOrder() {
        List<String> names = new ArrayList<>();
        // Each quirk is recorded by simple class name, in Holder's order, so the assertion also
        // checks the order.
        for (Object quirk : CameraCompat.getQuirks(new CharacteristicsMap(characteristics(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY))).quirks) {
            names.add(quirk.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList("LegacyHardwareQuirk", "ReprocessQuirk", "HardwareLevelQuirk", "FlashQuirk", "ExposureQuirk"), names);
        assertTrue(CameraCompat.getQuirks(new CharacteristicsMap(characteristics(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL))).quirks.isEmpty());
    }

    @Test
    public void captureRequestsCarryTheConfiguredOptions() throws Exception {
        CameraDevice device = openCamera();
        MutableOptionsBundle options = MutableOptionsBundle.create();
        // A Camera2 option named through CaptureKeys, carrying its key as token; the built request
        // should hold it under CONTROL_AE_MODE.
        options.insertOption(CaptureKeys.toOption(CaptureRequest.CONTROL_AE_MODE), CaptureRequest.CONTROL_AE_MODE_OFF);
        // A core option that the request should carry as CaptureRequest.JPEG_QUALITY.
        options.insertOption(RequestConfig.OPTION_JPEG_QUALITY, 95);
        DeferrableSurface surface = new ImmediateSurface(new Surface(new SurfaceTexture(0)));
        // Links the request's DeferrableSurface to the real Surface it was configured with.
        Map<DeferrableSurface, Surface> configured = Collections.singletonMap(surface, surface.getSurface().get());
        RequestConfig request = new RequestConfig(CameraDevice.TEMPLATE_STILL_CAPTURE, Collections.singletonList(surface),
                new CaptureConfig(options), null, "tag");

        CaptureRequest built = CameraCompat.createCaptureRequest(request, device, configured);
        assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, (int) built.get(CaptureRequest.CONTROL_AE_MODE));
        assertEquals(95, (int) built.get(CaptureRequest.JPEG_QUALITY));
        assertEquals("tag", built.getTag());

        // Without a device no request is built.
        assertNull(CameraCompat.createCaptureRequest(request, null, configured));
        // A request with no target surfaces also gives null.
        assertNull(CameraCompat.createCaptureRequest(new RequestConfig(CameraDevice.TEMPLATE_PREVIEW, Collections.emptyList(),
                new CaptureConfig(options), null, null), device, configured));
        // A target surface missing from the configured map is an error rather than a silent skip.
        assertThrows(IllegalArgumentException.class, () -> CameraCompat.createCaptureRequest(request, device, Collections.emptyMap()));
        // Closes the deferrable surface and releases its Surface once the test is done with them.
        surface.close();
        configured.get(surface).release();
    }

    @Test
    public void runWithHooksCompletesAndFails() throws Exception {
        Completer<?>[] kept = new Completer<?>[1];
        // The hook's return value becomes the completer's tag, and completing the kept completer
        // completes the returned future.
        HookResult<String> result = CameraCompat.runWithHooks(completer -> {
            kept[0] = completer;
            return "named";
        });
        assertEquals("named", kept[0].tag);
        ((Completer<String>) kept[0]).set("done");
        assertEquals("done", result.get());

        IllegalStateException broken = new IllegalStateException("broken");
        // A hook that throws fails the future, and get reports that same exception as its cause.
        HookResult<String> failed = CameraCompat.runWithHooks(completer -> {
            throw broken;
        });
        assertSame(broken, assertThrows(ExecutionException.class, failed::get).getCause());
    }

    @Test
    public void contextAndFileHelpers() throws Exception {
        // getApplicationContext hands back the application under two wrappers, so getApplication
        // must unwrap both to reach it.
        Context wrapped = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(new ContextWrapper(app));
            }
        };
        assertSame(app, CameraCompat.getApplication(wrapped));
        // The attribution tag of the given context survives into the app context.
        assertEquals("camera", CameraCompat.getAppContext(app.createAttributionContext("camera")).getAttributionTag());
        // A null handler gives no proxy at all.
        assertNull(CameraCompat.createProxy(Runnable.class, null));
        List<String> calls = new ArrayList<>();
        ((Runnable) CameraCompat.createProxy(Runnable.class, (proxy, method, args) -> calls.add(method.getName()))).run();
        assertEquals(Collections.singletonList("run"), calls);

        File file = new File(app.getFilesDir(), "note.txt");
        // Writing longer text first shows that the second write replaces the whole file, leaving
        // no tail of the first.
        CameraCompat.writeString(file, "longer text first");
        CameraCompat.writeString(file, "Grüße €");
        // The expected bytes are UTF-8, so the non-ASCII characters must be encoded that way.
        assertArrayEquals("Grüße €".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
    }
}
