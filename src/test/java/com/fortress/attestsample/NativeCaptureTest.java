/*
 * Tests ProofCamActivity's native capture path, where the page's FortressNative bridge starts a
 * shot and the outcome reaches the page as a script calling window.__nativeShot with JSON.
 * toldPage cuts that JSON out of the last evaluated script. Setup puts currentUrl on the capture
 * page because the bridge does nothing for other pages. One test feeds a JPEG frame straight into
 * the camera callback, which must close the frame, end its lifecycle, and serve the stored shot
 * through the WebViewClient.
 */
package com.fortress.attestsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebResourceResponse;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.lifecycle.Lifecycle;

import app.attest.LifecycleHolder;
import app.attest.ProofCamBridge;
import app.attest.ShotCallback;
import capture.CameraResultRunnable;
import host.CameraApp;
import host.FreshProcess;
import host.JpegFrame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.awt.Color;
import java.math.BigInteger;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class NativeCaptureTest {
    private ProofCamActivity activity;
    private ShadowWebView web;

    @Before
    public void start() throws Exception {
        FreshProcess.start();
        activity = Robolectric.buildActivity(ProofCamActivity.class).setup().get();
        web = shadowOf(activity.web);
        // Set directly so that bridge calls count as coming from the capture page.
        activity.currentUrl = WebScreenTest.PAGE;
    }

    /** What the page's window.__nativeShot was last called with. */
    private JSONObject toldPage() throws Exception {
        String script = web.getLastEvaluatedJavascript();
        // 13 is the length of "__nativeShot(", and the last character (the closing parenthesis) is
        // dropped. For "window.__nativeShot({"a":1})" this yields {"a":1}.
        return new JSONObject(script.substring(script.indexOf("__nativeShot(") + 13, script.length() - 1));
    }

    @Test
    public void captureWithoutACameraTellsThePageTheError() throws Exception {
        ProofCamBridge bridge = (ProofCamBridge) web.getJavascriptInterface("FortressNative");
        bridge.captureNative(false, 2.0);
        // Robolectric offers no camera, so the test polls every 50 ms, for up to 30 s, until the
        // page is told something.
        for (long end = System.currentTimeMillis() + 30_000; web.getLastEvaluatedJavascript() == null
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(toldPage().getString("error").contains("No available camera"));
    }

    @Test
    public void captureOffTheCapturePageDoesNothing() throws Exception {
        activity.currentUrl = "https://example.org/";
        ((ProofCamBridge) web.getJavascriptInterface("FortressNative")).captureNative(true, 1.0);
        // Gives any background work half a second and then runs what it posted; nothing may reach
        // the page.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(web.getLastEvaluatedJavascript());
    }

    @Test
    public void capturedShotIsStoredServedAndReported() throws Exception {
        byte[] jpeg = CameraApp.photo(Color.GREEN);
        // The shot is bound to this owner, which is STARTED by hand; after the success callback it
        // must have reached DESTROYED.
        LifecycleHolder owner = new LifecycleHolder();
        owner.registry.setCurrentState(Lifecycle.State.STARTED);
        JpegFrame frame = new JpegFrame(jpeg);
        ImageCapture.OnImageCapturedCallback callback = new CameraResultRunnable(owner, new ShotCallback(activity, 2), 1);
        callback.onCaptureSuccess(frame);

        // The callback must close the frame it was given.
        assertTrue(frame.closed);
        assertEquals(Lifecycle.State.DESTROYED, owner.registry.getCurrentState());
        JSONObject told = toldPage();
        assertEquals(String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(jpeg))), told.getString("sha256"));
        // The "url" in the report is a path, served on the asset host by the same client that
        // serves the page.
        WebResourceResponse served = web.getWebViewClient().shouldInterceptRequest(activity.web,
                WebScreenTest.request("https://appassets.androidplatform.net" + told.getString("url")));
        assertEquals("image/jpeg", served.getMimeType());
        assertArrayEquals(jpeg, WebScreenTest.body(served));

        // An error on the same callback still reaches the page, carrying the exception's message.
        callback.onError(new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "sensor gone", null));
        assertTrue(toldPage().getString("error").contains("sensor gone"));
    }
}
