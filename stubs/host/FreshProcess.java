/*
 * The host's part before each test or run: what a new app process starts with. Robolectric keeps
 * one class loader across tests, so FileProvider's cached path roots, which point at an earlier
 * test's directories, are dropped; the restrictions service answers an empty set, as a device
 * with no managed configuration does (Robolectric's answers none); and the keystore stand-in is
 * installed.
 */
package host;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.Map;

public final class FreshProcess {
    private FreshProcess() {
    }

    public static void start() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        Map<?, ?> roots = (Map<?, ?>) cache.get(null);
        synchronized (roots) {
            roots.clear();
        }
        Shadows.shadowOf((RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        AndroidKeyStoreStandIn.install();
    }
}
