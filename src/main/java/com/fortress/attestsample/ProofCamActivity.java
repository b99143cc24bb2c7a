/*
 * The web screen: a WebView serving the app's assets at appassets.androidplatform.net, loading the
 * capture page, with ProofCamBridge as FortressNative for the page's calls. It keeps what those
 * calls share: the current URL, the last native shot, the pending permission prompts and file
 * chooser, the file-name policy, the seal validator and the last seal's time.
 */
package com.fortress.attestsample;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.attest.AssetWebViewClient;
import app.attest.AssetsPathHandler;
import app.attest.GeoPermissionCallback;
import app.attest.PathMatcher;
import app.attest.ProofCamBridge;
import app.attest.ProofChromeClient;
import app.attest.ValueHolder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.regex.Pattern;

public class ProofCamActivity extends Activity {
    static final String ASSET_HOST = "appassets.androidplatform.net";
    public String currentUrl;
    public final ValueHolder shotHolder = new ValueHolder(null);
    public WebView web;
    public GeoPermissionCallback pendingGeoPermission;
    public PermissionRequest pendingPermissionRequest;
    public ValueCallback<Uri[]> fileCallback;
    public final NamePolicy namePolicy = new NamePolicy();
    public final SealValidator sealValidator = new SealValidator();
    public long lastSealTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setGeolocationEnabled(true);
        PathMatcher assets = new PathMatcher(false, ASSET_HOST, "/assets/", new AssetsPathHandler(new ValueHolder(this)));
        web.setWebViewClient(new AssetWebViewClient(this, new ValueHolder(Collections.singletonList(assets))));
        web.setWebChromeClient(new ProofChromeClient(this));
        web.addJavascriptInterface(new ProofCamBridge(this), "FortressNative");
        setContentView(web);
        web.loadUrl("https://" + ASSET_HOST + "/assets/index.html");
    }

    /** The bytes of a data: URL, base64 or percent-encoded. */
    public static byte[] decodeData(ProofCamActivity activity, String dataUrl) {
        int comma = dataUrl.indexOf(',');
        String body = dataUrl.substring(comma + 1);
        if (dataUrl.substring(0, comma).endsWith(";base64")) {
            return Base64.decode(body, Base64.DEFAULT);
        }
        return Uri.decode(body).getBytes(StandardCharsets.UTF_8);
    }

    /** Whether the WebView shows the capture page, index.html on the asset host. */
    public static boolean isCapturePage(ProofCamActivity activity) {
        Uri url = Uri.parse(String.valueOf(activity.currentUrl));
        return ASSET_HOST.equals(url.getHost()) && "/assets/index.html".equals(url.getPath());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location is granted with either fine or coarse; the page's media needs every permission.
        boolean any = false;
        boolean all = grantResults.length > 0;
        for (int result : grantResults) {
            any |= result == PackageManager.PERMISSION_GRANTED;
            all &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (requestCode == 14 && pendingGeoPermission != null) {
            pendingGeoPermission.invoke(any);
            pendingGeoPermission = null;
        } else if (requestCode == 12 && pendingPermissionRequest != null) {
            if (all) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 11 || fileCallback == null) {
            return;
        }
        Uri[] chosen = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                chosen = new Uri[clip.getItemCount()];
                for (int i = 0; i < chosen.length; i++) {
                    chosen[i] = clip.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                chosen = new Uri[]{data.getData()};
            }
        }
        fileCallback.onReceiveValue(chosen);
        fileCallback = null;
    }

    /** The names the page may save or share: the file types the app itself makes. */
    public static final class NamePolicy {
        public final Pattern allowedNames = Pattern.compile("[A-Za-z0-9._-]+\\.(jpe?g|png|json)");
    }

    /** Accepts only a seal statement, in the lines CaptureTask signs, for the given digest. */
    public static final class SealValidator {
        public void validate(String statement, String sha256hex) {
            // Only the length of the digest is checked here; its hex digits are checked when
            // the bridge converts it.
            if (sha256hex.length() != 64 || !Pattern.matches("FORTRESS-SEAL/1\\.0\nmedia\\.type=[^\n]+\nmedia\\.sha256="
                    + Pattern.quote(sha256hex) + "\ncaptured_at=[^\n]+\nproducer=[^\n]+\n", statement)) {
                throw new IllegalArgumentException("not a seal statement for this digest");
            }
        }
    }
}
