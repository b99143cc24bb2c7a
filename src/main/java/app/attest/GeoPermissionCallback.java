/*
 * Completes a WebView geolocation prompt once the permission result arrives, passing the stored
 * origin and the Boolean grant, with retain set to false.
 */
package app.attest;

import android.webkit.GeolocationPermissions;

public final class GeoPermissionCallback extends U.b_2 implements T.a_2 {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeoPermissionCallback(String str, GeolocationPermissions.Callback callback) {
        super();
        this.callback = callback;
        this.origin = str;
    }

    @Override // T.a_2
    public final Object a(Object arg) {
        boolean granted = (Boolean) arg;
        this.callback.invoke(this.origin, granted, false);
        return O.f_2.c;
    }
}
