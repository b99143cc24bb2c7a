/*
 * Tests ProofCamActivity's WebView screen under Robolectric. It covers the page loaded at start
 * with its bridge and clients, asset serving and link routing, the bridge's producer and managed
 * configuration, and how the chrome client answers geolocation, camera, microphone and
 * file-chooser requests. Callbacks record what they receive in the answers list, in order, and
 * each test compares the whole list. The answer helper stands in for the framework when it
 * delivers a permission result. The request and body helpers are shared with NativeCaptureTest.
 */
package com.fortress.attestsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import app.attest.AssetWebViewClient;
import app.attest.ProofCamBridge;
import host.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {
    /**
     * The activity loads this URL at start, and the client serves /assets/ paths on this host from
     * the APK's assets.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";
    private ProofCamActivity activity;
    private ShadowWebView web;
    /**
     * Filled in call order by grant, deny, geolocation and file callbacks, so each final assert
     * also checks the order.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void start() throws Exception {
        FreshProcess.start();
        activity = Robolectric.buildActivity(ProofCamActivity.class).setup().get();
        web = shadowOf(activity.web);
    }

    /**
     * A top-level GET with a user gesture and no headers, usable for both shouldInterceptRequest
     * and shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    static byte[] body(WebResourceResponse response) throws Exception {
        // Used only on responses that carry data; a null stream would throw here.
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    private PermissionRequest mediaRequest(String... resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(PAGE); }
            public String[] getResources() { return resources; }
            // A grant records the list of resources granted, and a deny records the string
            // "denied".
            public void grant(String[] granted) { answers.add(Arrays.asList(granted)); }
            public void deny() { answers.add("denied"); }
        };
    }

    /** Answers the last permission request as the framework does when the user has chosen. */
    private void answer(int code, int... results) {
        // The activity must have asked for permissions with exactly this request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(code, asked.requestCode);
        // Activity sets this flag while a request is pending and turns away further requests until
        // it is cleared. Clearing it, as the framework does on delivery, lets the next request in
        // the same test go through.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(code, asked.requestedPermissions, results);
    }

    @Test
    public void startLoadsCapturePageWithBridge() {
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getJavascriptInterface("FortressNative") instanceof ProofCamBridge);
        assertTrue(web.getWebChromeClient() instanceof app.attest.ProofChromeClient);

        WebViewClient client = web.getWebViewClient();
        // onPageStarted is what updates currentUrl, which the bridge later checks.
        client.onPageStarted(activity.web, PAGE, null);
        assertEquals(PAGE, activity.currentUrl);
        client.onPageFinished(activity.web, PAGE);
        // When the page finishes loading, the client must inject a script that calls the bridge's
        // save.
        assertTrue(web.getLastEvaluatedJavascript().contains("FortressNative.save(n, fr.result)"));
    }

    @Test
    public void assetsAreServedByName() throws Exception {
        WebViewClient client = web.getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(activity.web, request(PAGE));
        assertEquals("text/html", page.getMimeType());
        // The page body must equal assets/index.html byte for byte.
        assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(), body(page));

        WebResourceResponse icon = client.shouldInterceptRequest(activity.web, request(PAGE.replace("index.html", "icon.svgz")));
        assertEquals("image/svg+xml", icon.getMimeType());
        // The icon is served as image/svg+xml under the .svgz name, and the body read back must
        // start with "<svg".
        assertTrue(new String(body(icon)).startsWith("<svg"));

        // A missing asset on the asset host gives a response with no type and no data, not null.
        WebResourceResponse missing = client.shouldInterceptRequest(activity.web, request(PAGE.replace("index.html", "none.png")));
        assertNull(missing.getMimeType());
        assertNull(missing.getData());

        // Null for other hosts lets the WebView load the URL itself.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://example.org/assets/index.html")));
        // No shot yet: the native path falls through to the assets, which lack it.
        assertNull(client.shouldInterceptRequest(activity.web,
                request("https://appassets.androidplatform.net/native/last-shot.jpg")));
    }

    @Test
    public void linksOffTheAssetHostOpenElsewhere() {
        AssetWebViewClient client = (AssetWebViewClient) web.getWebViewClient();
        // false keeps asset-host links inside the WebView, and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request(PAGE)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Any other host is handed to an ACTION_VIEW intent, and true tells the WebView to stop
        // loading.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://verify.example/proofcam/")));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://verify.example/proofcam/", view.getDataString());
    }

    @Test
    public void producerAndManagedConfig() {
        ProofCamBridge bridge = (ProofCamBridge) web.getJavascriptInterface("FortressNative");
        // This matches the producer line in the signed text that MainActivityTest rebuilds.
        assertEquals("ProofCam-android/0.4", bridge.producer());
        // With no app restrictions set, the result is an empty JSON object.
        assertEquals("{}", bridge.managedConfig());

        Bundle restrictions = new Bundle();
        restrictions.putString("uploadTarget", "https://upload.example/");
        restrictions.putBoolean("euCopy", true);
        restrictions.putString("other", "left out");
        shadowOf((RestrictionsManager) activity.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
        // Only uploadTarget and euCopy are copied, in that order, and "other" is dropped.
        // Android's org.json escapes "/" as "\/", and the exact string is compared, so order and
        // escaping both matter.
        assertEquals("{\"uploadTarget\":\"https:\\/\\/upload.example\\/\",\"euCopy\":true}", bridge.managedConfig());
    }

    @Test
    public void geolocationIsGrantedWhenHeldOrAllowed() {
        WebChromeClient chrome = web.getWebChromeClient();
        chrome.onGeolocationPermissionsShowPrompt("https://a", (origin, allow, retain) -> answers.add(origin + allow + retain));
        // Request code 14 asks for two permissions; one grant among the results is enough for
        // allow=true, while two denials give false.
        answer(14, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        chrome.onGeolocationPermissionsShowPrompt("https://b", (origin, allow, retain) -> answers.add(origin + allow + retain));
        answer(14, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        // Once answered, the pending geolocation callback is cleared.
        assertNull(activity.pendingGeoPermission);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Already holding the permission, the prompt is answered at once, with no request and no
        // answer call; retain is false in every case.
        chrome.onGeolocationPermissionsShowPrompt("https://c", (origin, allow, retain) -> answers.add(origin + allow + retain));
        assertEquals(Arrays.asList("https://atruefalse", "https://bfalsefalse", "https://ctruefalse"), answers);
    }

    @Test
    public void cameraAndMicrophoneFollowThePermissionResult() {
        WebChromeClient chrome = web.getWebChromeClient();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chrome.onPermissionRequest(mediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // RECORD_AUDIO is already held, so only CAMERA is requested.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Denying the camera denies the whole page request, even its audio part, and clears the
        // pending request.
        answer(12, PackageManager.PERMISSION_DENIED);
        assertNull(activity.pendingPermissionRequest);

        chrome.onPermissionRequest(mediaRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // A granted result grants just the resources the page asked for.
        answer(12, PackageManager.PERMISSION_GRANTED);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With both permissions held, the request is granted at once, with the resources in the
        // page's order.
        chrome.onPermissionRequest(mediaRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals(Arrays.asList("denied", Arrays.asList(PermissionRequest.RESOURCE_VIDEO_CAPTURE),
                Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)), answers);
    }

    @Test
    public void fileChooserHandsBackTheChoiceOrNull() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        };
        ValueCallback<Uri[]> callback = uris -> answers.add(uris == null ? "cancelled" : Arrays.asList(uris));
        // true tells the WebView that the chooser is handled and the callback will be called.
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.web, callback, params));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser intent is started with request code 11.
        assertEquals(11, started.requestCode);
        Uri chosen = Uri.parse("content://docs/photo.jpg");
        // receiveResult sends this through onActivityResult, so an OK result hands the chosen URI
        // back to the page.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));

        web.getWebChromeClient().onShowFileChooser(activity.web, callback, params);
        // A cancel hands back null and clears the stored callback, ready for the next chooser.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(activity.fileCallback);
        assertEquals(Arrays.asList(Arrays.asList(chosen), "cancelled"), answers);
    }
}
