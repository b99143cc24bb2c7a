/*
 * Shows a failed bridge call to the user as a long toast with the exception's message.
 */
package ui;

import android.app.Activity;
import android.widget.Toast;

public final class ErrorNotice implements Runnable {
    public final Activity activity;
    public final Throwable exception;
    public final int mode;

    public ErrorNotice(Activity activity, Throwable exception, int mode) {
        this.activity = activity;
        this.exception = exception;
        this.mode = mode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Toast.makeText(activity, "Error: " + exception.getMessage(), Toast.LENGTH_LONG).show();
    }
}
