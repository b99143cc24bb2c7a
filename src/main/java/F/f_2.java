/*
 * Holds one value in F: the asset rules, the Context an asset handler opens assets from, or the
 * last native shot. C guesses a MIME type from a path, as WebViewAssetLoader does.
 */
package F;

import androidx.webkit.internal.AssetHelper;

public final class f_2 {
    public Object F;

    public f_2(Object obj) {
        this.F = obj;
    }

    public static String C(String path) {
        return AssetHelper.guessMimeType(path);
    }
}
