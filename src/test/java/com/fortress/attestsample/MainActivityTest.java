/*
 * Drives MainActivity's capture flow under Robolectric by standing in for the camera app. The
 * capture helper presses the first control next to the log, checks the camera intent that was
 * started, lets CameraApp deliver a JPEG or a cancel, and then idles the main looper until a
 * report appears. The tests then read the seal file back and verify its signature against the
 * attested leaf key. They also check that a cancel leaves no trace and that a StrongBox request
 * falls back to the TEE.
 */
package com.fortress.attestsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.ViewGroup;

import host.AndroidKeyStoreStandIn;
import host.CameraApp;
import host.FreshProcess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        FreshProcess.start();
        // FreshProcess.start runs first, so its setup is in place before setup() takes the
        // activity through create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses Capture, answers as the camera app, and waits until the screen settles. */
    private String capture(byte[] jpeg) throws Exception {
        ((ViewGroup) activity.logView.getParent()).getChildAt(0).performClick();
        // The click must have started an activity for a result; peek reads that record without
        // removing it from the shadow's queue.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The camera must write through a URI under the app's files authority, and it needs write
        // access granted on that URI.
        assertEquals("com.fortress.attestsample.files", output.getAuthority());
        assertTrue((request.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        // The same value is expected whether CameraApp delivers a photo or, with null, a cancel.
        assertEquals(7, CameraApp.answer(activity, jpeg));
        // Idles the main looper every 50 ms until the log contains "report " or 30 s pass. With a
        // null photo it stops after the first idle. Running out of time does not fail here; the
        // caller's asserts see whatever the log holds by then.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (jpeg == null || activity.logView.getText().toString().contains("report ")) {
                break;
            }
        }
        return activity.logView.getText().toString();
    }

    private static String sha256(byte[] bytes) throws Exception {
        // Signum 1 reads the digest as unsigned, and %064x pads to 64 hex digits. Without the
        // padding, a digest starting with byte 0x00 would print only 62 digits and never match.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    @Test
    public void captureWritesSignedSealAndShowsReport() throws Exception {
        byte[] jpeg = CameraApp.photo(Color.RED);
        String screen = capture(jpeg);
        String sha = sha256(jpeg);
        assertTrue(screen, screen.contains("report {\"captureSha256\":\"" + sha + "\""));

        JSONObject seal = new JSONObject(new String(Files.readAllBytes(
                new File(activity.getExternalFilesDir(null), "capture.fseal.json").toPath()), StandardCharsets.UTF_8));
        assertEquals(sha, seal.getJSONObject("media").getString("sha256"));
        assertArrayEquals(jpeg, Base64.decode(seal.getJSONObject("media").getString("data"), Base64.DEFAULT));
        // Entry 0 of the chain is the leaf that holds the attested key, Base64-encoded DER.
        String leaf = seal.getJSONObject("attestation").getJSONObject("androidKeyAttestation").getJSONArray("chain").getString(0);
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(leaf, Base64.DEFAULT)));
        // The attested key's challenge is the photo's raw digest.
        String extension = String.format("%x", new BigInteger(1, cert.getExtensionValue(AndroidKeyStoreStandIn.ATTESTATION_OID)));
        // getExtensionValue returns the DER-wrapped extension, so the test searches the hex of the
        // whole value for the digest rather than comparing the two for equality.
        assertTrue(extension.contains(sha));

        // The signed text is rebuilt byte for byte: newline-terminated key=value lines in this
        // order, ending with the producer line. Any change to the format, the order or the
        // producer string on the app side makes verification fail.
        String signed = "FORTRESS-SEAL/1.0\nmedia.type=image/jpeg\nmedia.sha256=" + sha + "\ncaptured_at="
                + seal.getString("captured_at") + "\nproducer=ProofCam-android/0.4\n";
        // Java's SHA256withECDSA verifier expects an ASN.1 DER signature, so the test passes only
        // if the seal stores the ES256 value in that form.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(cert.getPublicKey());
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        assertEquals("ES256", seal.getJSONObject("signature").getString("alg"));
        assertTrue(verifier.verify(Base64.decode(seal.getJSONObject("signature").getString("value"), Base64.DEFAULT)));
    }

    @Test
    public void cancelledCaptureWritesNothing() throws Exception {
        // A cancelled capture leaves the log empty.
        assertEquals("", capture(null));
        assertFalse(new File(activity.getExternalFilesDir(null), "capture.fseal.json").exists());
    }

    @Test
    public void unavailableStrongBoxFallsBack() throws Exception {
        // Reporting the StrongBox feature makes the app ask for a StrongBox key. The keystore
        // refuses that request, so the app has to retry without it, and the resulting key reports
        // Software.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true);
        String screen = capture(CameraApp.photo(Color.BLUE));
        assertTrue(screen, screen.contains("StrongBox unavailable, falling back to TEE"));
        assertTrue(screen, screen.contains("key security level = Software"));
    }
}
