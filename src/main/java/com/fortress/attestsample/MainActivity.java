/*
 * The capture screen: a Capture button and the capture's log. The camera app writes the photo
 * into photoFile; on its result (request code 7), CaptureTask attests the photo off the UI thread
 * into capture.fseal.json, and its log lines and report land on this screen on the UI thread.
 */
package com.fortress.attestsample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.attest.CaptureClickListener;
import app.attest.CaptureTask;
import app.attest.ShotCallback;

import org.json.JSONObject;

import java.io.File;
import java.util.function.Supplier;

import kotlin.Lazy;
import kotlin.LazyKt;

public class MainActivity extends Activity {
    /** Where the camera app writes the full-size photo, under the FileProvider's files path. */
    public final Lazy<File> photoFile = LazyKt.lazy(() -> new File(getFilesDir(), "photo.jpg"));
    /** The photo that CaptureTask reads. */
    public final Supplier<File> captureFile = photoFile::getValue;
    public TextView logView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button capture = new Button(this);
        capture.setText("Capture");
        capture.setOnClickListener(new CaptureClickListener(this));
        logView = new TextView(this);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(capture);
        column.addView(logView);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
    }

    /** Adds a line to the screen's log; callable from any thread. */
    public void log(String line) {
        runOnUiThread(() -> new ShotCallback(this, 1).invoke(line));
    }

    public void showResult(JSONObject report) {
        log("report " + report);
    }

    /** Where text for the screen lands, on the UI thread. */
    public void handleResult(String line) {
        logView.append(line + "\n");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7 && resultCode == RESULT_OK) {
            new Thread(new CaptureTask(this, 0)).start();
        }
    }
}
