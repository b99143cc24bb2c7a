/*
 * Bridges the page's permission and file requests to Android runtime permissions and activities. A
 * request whose permissions are already held is answered at once. Otherwise the pending request is
 * stored on ProofCamActivity and requestPermissions is called with code 14 for location or 12 for
 * media. File chooser requests work the same way through fileCallback and request code 11.
 */
package app.attest;

import android.content.pm.PackageManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.fortress.attestsample.ProofCamActivity;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

public final class ProofChromeClient extends WebChromeClient {
    public final ProofCamActivity activity;

    public ProofChromeClient(ProofCamActivity proofCamActivity) {
        this.activity = proofCamActivity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String str, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(str, "origin");
        Intrinsics.checkNotNullParameter(callback, "cb");
        ProofCamActivity proofCamActivity = this.activity;
        // Only fine location is checked, so holding coarse location alone still leads to a new
        // request.
        if (proofCamActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(str, true, false);
            return;
        }
        proofCamActivity.pendingGeoPermission = new GeoPermissionCallback(str, callback);
        proofCamActivity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 14);
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        String str;
        Intrinsics.checkNotNullParameter(permissionRequest, "req");
        String[] resources = permissionRequest.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
        ArrayList arrayList = new ArrayList();
        // Only video and audio capture map to Android permissions, so a request for video plus
        // protected media yields just CAMERA.
        for (String str2 : resources) {
            if (Intrinsics.areEqual(str2, "android.webkit.resource.VIDEO_CAPTURE")) {
                str = "android.permission.CAMERA";
            } else {
                str = Intrinsics.areEqual(str2, "android.webkit.resource.AUDIO_CAPTURE") ? "android.permission.RECORD_AUDIO" : null;
            }
            if (str != null) {
                arrayList.add(str);
            }
        }
        ArrayList arrayList2 = new ArrayList();
        for (Object obj : arrayList) {
            if (this.activity.checkSelfPermission((String) obj) != PackageManager.PERMISSION_GRANTED) {
                arrayList2.add(obj);
            }
        }
        // When every mapped permission is held, or nothing mapped at all, all requested resources
        // are granted, including those with no mapping.
        if (arrayList2.isEmpty()) {
            permissionRequest.grant(permissionRequest.getResources());
            return;
        }
        this.activity.pendingPermissionRequest = permissionRequest;
        // Only the missing permissions are requested, and the request waits on the activity for
        // the result under code 12.
        this.activity.requestPermissions((String[]) arrayList2.toArray(new String[0]), 12);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView webView, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(webView, "v");
        Intrinsics.checkNotNullParameter(valueCallback, "cb");
        Intrinsics.checkNotNullParameter(fileChooserParams, "p");
        ProofCamActivity proofCamActivity = this.activity;
        ValueCallback valueCallback2 = proofCamActivity.fileCallback;
        // An earlier chooser still waiting is answered with null first, so the page's earlier
        // request ends as cancelled before it is replaced.
        if (valueCallback2 != null) {
            valueCallback2.onReceiveValue(null);
        }
        proofCamActivity.fileCallback = valueCallback;
        Object obj = Unit.INSTANCE;
        try {
            proofCamActivity.startActivityForResult(fileChooserParams.createIntent(), 11);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        // Returning true means the callback will be answered later; after a failed launch
        // fileCallback is cleared and false is returned instead.
        boolean z = !(obj instanceof Failure);
        if (!z) {
            proofCamActivity.fileCallback = null;
        }
        return z;
    }
}
