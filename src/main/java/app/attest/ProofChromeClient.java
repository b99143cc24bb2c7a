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

    public ProofChromeClient(ProofCamActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebChromeClient
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        Intrinsics.checkNotNullParameter(origin, "origin");
        Intrinsics.checkNotNullParameter(callback, "cb");
        ProofCamActivity proofCamActivity = this.activity;
        // Only fine location is checked, so holding coarse location alone still leads to a new
        // request.
        if (proofCamActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
            return;
        }
        proofCamActivity.pendingGeoPermission = new GeoPermissionCallback(origin, callback);
        proofCamActivity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 14);
    }

    @Override // android.webkit.WebChromeClient
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        String permission;
        Intrinsics.checkNotNullParameter(permissionRequest, "req");
        String[] resources = permissionRequest.getResources();
        Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
        ArrayList<String> permissions = new ArrayList<>();
        // Only video and audio capture map to Android permissions, so a request for video plus
        // protected media yields just CAMERA.
        for (String resource : resources) {
            if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                permission = "android.permission.CAMERA";
            } else {
                permission = Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE") ? "android.permission.RECORD_AUDIO" : null;
            }
            if (permission != null) {
                permissions.add(permission);
            }
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String wanted : permissions) {
            if (this.activity.checkSelfPermission(wanted) != PackageManager.PERMISSION_GRANTED) {
                missing.add(wanted);
            }
        }
        // When every mapped permission is held, or nothing mapped at all, all requested resources
        // are granted, including those with no mapping.
        if (missing.isEmpty()) {
            permissionRequest.grant(permissionRequest.getResources());
            return;
        }
        this.activity.pendingPermissionRequest = permissionRequest;
        // Only the missing permissions are requested, and the request waits on the activity for
        // the result under code 12.
        this.activity.requestPermissions(missing.toArray(new String[0]), 12);
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView view, ValueCallback valueCallback, FileChooserParams fileChooserParams) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(valueCallback, "cb");
        Intrinsics.checkNotNullParameter(fileChooserParams, "p");
        ProofCamActivity proofCamActivity = this.activity;
        ValueCallback earlier = proofCamActivity.fileCallback;
        // An earlier chooser still waiting is answered with null first, so the page's earlier
        // request ends as cancelled before it is replaced.
        if (earlier != null) {
            earlier.onReceiveValue(null);
        }
        proofCamActivity.fileCallback = valueCallback;
        Object outcome = Unit.INSTANCE;
        try {
            proofCamActivity.startActivityForResult(fileChooserParams.createIntent(), 11);
        } catch (Throwable th) {
            outcome = new Failure(th);
        }
        // Returning true means the callback will be answered later; after a failed launch
        // fileCallback is cleared and false is returned instead.
        boolean launched = !(outcome instanceof Failure);
        if (!launched) {
            proofCamActivity.fileCallback = null;
        }
        return launched;
    }
}
