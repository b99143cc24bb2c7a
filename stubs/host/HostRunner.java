/*
 * The host's part, not a test: starts each launcher activity of the manifest under Robolectric,
 * with the keystore stand-in installed, and prints what each screen shows. Given -Dphoto=<jpeg
 * file>, it also presses the main screen's Capture button and plays the camera app with that
 * photo. Run by the README's start command.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class HostRunner {
    @Test
    public void start() throws Exception {
        FreshProcess.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class))
                    .setup().get();
            String photo = System.getProperty("photo");
            View root = activity.getWindow().getDecorView();
            Button capture = find(root, Button.class);
            if (photo != null && capture != null) {
                capture.performClick();
                CameraApp.answer(activity, Files.readAllBytes(Paths.get(photo)));
                settle(root);
            }
            System.out.println("== " + info.activityInfo.name);
            System.out.print(text(root));
        }
    }

    /** Runs the main looper until the screen has not changed for two seconds (at most a minute). */
    private static void settle(View root) throws InterruptedException {
        String last = "";
        long stable = System.currentTimeMillis();
        for (long end = stable + 60_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            String now = text(root);
            if (!now.equals(last)) {
                last = now;
                stable = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stable > 2000) {
                return;
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof WebView) {
            out.append("WebView: ").append(Shadows.shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
