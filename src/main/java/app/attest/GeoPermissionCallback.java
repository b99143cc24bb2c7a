/*
 * Completes a WebView geolocation prompt once the permission result arrives, passing the stored
 * origin and the Boolean grant, with retain set to false.
 */
package app.attest;

import android.webkit.GeolocationPermissions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class GeoPermissionCallback extends Lambda implements Function1 {
    public final GeolocationPermissions.Callback callback;
    public final String origin;

    public GeoPermissionCallback(String origin, GeolocationPermissions.Callback callback) {
        super(1);
        this.callback = callback;
        this.origin = origin;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        boolean granted = (Boolean) arg;
        this.callback.invoke(this.origin, granted, false);
        return Unit.INSTANCE;
    }
}
