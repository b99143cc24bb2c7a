/*
 * Serves the page's content to the WebView and keeps ProofCamActivity in step with it. A request
 * is answered first from the shot ShotCallback stores in shotHolder, then from the first matching
 * asset rule in assetRules. Anything else returns null and loads normally. Page starts and
 * finishes record the URL in activity.currentUrl. Each finished page gets a script that routes
 * blob and data downloads to the native save method, and navigation off the asset host goes to an
 * external viewer.
 */
package app.attest;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;
import androidx.webkit.internal.AssetHelper;

import com.fortress.attestsample.ProofCamActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import kotlin.jvm.internal.Intrinsics;

public final class AssetWebViewClient extends WebViewClientCompat {
    public final ProofCamActivity activity;
    public final ValueHolder assetRules;

    public AssetWebViewClient(ProofCamActivity activity, ValueHolder assetRules) {
        this.activity = activity;
        this.assetRules = assetRules;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(url, "url");
        this.activity.currentUrl = url;
        // A window flag keeps the hooks to one install per document, even though this runs on
        // every finish; the script also sets a verify base address on window. Download links with
        // blob: or data: hrefs are caught both from programmatic click() and from a capturing
        // click listener. Their target is read as a data URL and passed with its name, defaulting
        // to proofcam-file, to the native save method.
        view.evaluateJavascript("(function(){\n  if (window.__fortressShim) return; window.__fortressShim = 1;\n  window.PROOFCAM_VERIFY_BASE = 'https://verify.example/proofcam/';\n  var orig = HTMLAnchorElement.prototype.click;\n  function grab(a){ var n = a.download || 'proofcam-file';\n    fetch(a.href).then(function(r){ return r.blob(); }).then(function(b){ var fr = new FileReader();\n      fr.onload = function(){ FortressNative.save(n, fr.result); }; fr.readAsDataURL(b); }); }\n  HTMLAnchorElement.prototype.click = function(){ if (this.hasAttribute('download') && /^(blob|data):/.test(this.href)) return grab(this); return orig.call(this); };\n  document.addEventListener('click', function(e){ var a = e.target.closest && e.target.closest('a[download]');\n    if (a && /^(blob|data):/.test(a.href)) { e.preventDefault(); grab(a); } }, true);\n})();", null);
    }

    @Override // android.webkit.WebViewClient
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(url, "url");
        // Recording the URL at start too means currentUrl changes before the page has finished
        // loading.
        this.activity.currentUrl = url;
    }

    @Override // android.webkit.WebViewClient
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Object stored;
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(request, "r");

        // Only the appassets.androidplatform.net host can receive the shot; the same path on any
        // other host falls through to the asset rules.
        boolean onAssetHost = Intrinsics.areEqual(request.getUrl().getHost(), "appassets.androidplatform.net");

        if (onAssetHost && Intrinsics.areEqual(request.getUrl().getPath(), "/native/last-shot.jpg")) {
            ValueHolder shotHolder = this.activity.shotHolder;
            synchronized (shotHolder) {
                stored = shotHolder.value;
            }
            ShotImage shotImage = (ShotImage) stored;
            // With no shot stored yet, the request falls through to the asset rules instead of
            // failing here.
            if (shotImage != null) {
                return new WebResourceResponse("image/jpeg", null, new ByteArrayInputStream(shotImage.bytes));
            }
        }

        WebResourceResponse webResourceResponse = null;
        Uri uri = request.getUrl();
        // assetRules.value must hold a List of PathMatcher, and list order decides which rule
        // wins when several match.
        List<PathMatcher> list = (List<PathMatcher>) this.assetRules.value;

        // Serve the request from the first asset rule that matches it.
        for (PathMatcher rule : list) {
            boolean isHttp = uri.getScheme().equals("http");
            String prefix = rule.path;
            AssetsPathHandler assetHandler;
            // A rule is skipped when the scheme is http and its httpEnabled is false, when the
            // scheme is neither http nor https, when the authority differs from its authority, or
            // when the path lacks its prefix. An https request to its authority with path
            // /assets/index.html matches prefix /assets/.
            if (isHttp && !rule.httpEnabled || (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) || (!uri.getAuthority().equals(rule.authority) || !uri.getPath().startsWith(prefix))) {
                assetHandler = null;
            } else {
                assetHandler = rule.handler;
            }
            if (assetHandler == null) {
                continue;
            }

            // For prefix /assets/ and path /assets/css/app.css, this leaves css/app.css.
            String path = uri.getPath().replaceFirst(prefix, "");
            try {
                ValueHolder contextHolder = assetHandler.context;
                String assetPath;
                // One leading slash is dropped, except when the path is just "/", which stays as
                // is.
                if (path.length() > 1 && path.charAt(0) == '/') {
                    assetPath = path.substring(1);
                } else {
                    assetPath = path;
                }
                InputStream assetStream = ((Context) contextHolder.value).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);

                InputStream inputStream = assetStream;

                // .svgz assets are gunzipped before serving, while the MIME type still comes from
                // the original path.
                if (assetPath.endsWith(".svgz")) {
                    inputStream = new GZIPInputStream(assetStream);
                }

                String mimeType = AssetHelper.guessMimeType(path);
                webResourceResponse = new WebResourceResponse(mimeType, null, inputStream);
            } catch (IOException e) {
                Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                // A failed open returns a response with no type or body rather than null, so the
                // WebView does not load this URL some other way.
                webResourceResponse = new WebResourceResponse(null, null, null);
            }
            // Only the first matching rule is tried, even when opening its asset fails.
            break;
        }

        return webResourceResponse;
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
        Intrinsics.checkNotNullParameter(v, "v");
        Intrinsics.checkNotNullParameter(r, "r");
        // Links on the asset host load inside the WebView; all others go to another app and never
        // load here, even when no app can open them.
        if (Intrinsics.areEqual(r.getUrl().getHost(), "appassets.androidplatform.net")) {
            return false;
        }
        try {
            this.activity.startActivity(new Intent("android.intent.action.VIEW", r.getUrl()));
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }
}
