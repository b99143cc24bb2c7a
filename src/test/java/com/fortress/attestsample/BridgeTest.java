/*
 * Drives the bridge that ProofCamActivity registers as FortressNative, under Robolectric. Each
 * test builds a fresh activity and routes writes to the first Pictures row and the first Downloads
 * row into one stream. It then inspects the resolver's inserts, the toasts and the started
 * activities. The file tests cover saving, silent gallery saving, sharing and refused files. The
 * seal tests sign a statement with a throwaway key and check the digest, hex, rate and page rules.
 */
package com.fortress.attestsample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import app.attest.ProofCamBridge;
import host.FreshProcess;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.security.cert.CertificateFactory;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A base64 data URL of four bytes, which save, saveToGallery and share must write back
     * unchanged.
     */
    static final String JPEG = "data:image/jpeg;base64," + Base64.encodeToString(new byte[]{-1, -40, -1, -39}, Base64.NO_WRAP);
    /**
     * A 64-character lowercase hex digest; attestSealRules makes its bad variants by swapping each
     * 'c' for another letter.
     */
    static final String SHA = "c5ff148a202784af3a7670a380fa09d98aae26954f8cb19bf24e7ee964452020";
    /**
     * Built line by line in the exact form SealValidator's pattern accepts, with SHA as
     * media.sha256 and each line ending in a newline.
     */
    static final String STATEMENT = "FORTRESS-SEAL/1.0\nmedia.type=image/jpeg\nmedia.sha256=" + SHA
            + "\ncaptured_at=2026-12-16T08:00:00Z\nproducer=ProofCam-android/0.4\n";
    private ProofCamActivity activity;
    private ProofCamBridge bridge;
    private ShadowContentResolver resolver;
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        FreshProcess.start();
        // setup runs onCreate, so web exists and the bridge is already registered on it.
        activity = Robolectric.buildActivity(ProofCamActivity.class).setup().get();
        // Takes the same ProofCamBridge instance the page would call, so the tests share its
        // activity state.
        bridge = (ProofCamBridge) shadowOf(activity.web).getJavascriptInterface("FortressNative");
        resolver = shadowOf(activity.getContentResolver());
        // Both collections map row 1 to the same stream; whichever one the bridge inserts into
        // first, its bytes land in written.
        resolver.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), written);
        resolver.registerOutputStream(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), written);
        // attestSeal refuses calls unless the activity is on the capture page, so each test starts
        // there; attestSealRules moves away to see the refusal.
        activity.currentUrl = WebScreenTest.PAGE;
    }

    /**
     * Asserts exactly one insert, into the expected collection, and returns that row's values.
     */
    private ContentValues inserted(Uri collection) {
        assertEquals(1, resolver.getInsertStatements().size());
        assertEquals(collection, resolver.getInsertStatements().get(0).getUri());
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void saveImageGoesToPicturesWithSanitizedName() {
        // The name is cleaned before use: "../my shot.jpg" keeps its dots, while the slash and the
        // space each become an underscore, giving ".._my_shot.jpg". That result matches
        // NamePolicy's allowed names.
        bridge.save("../my shot.jpg", JPEG);
        ContentValues row = inserted(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        assertEquals(".._my_shot.jpg", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("image/jpeg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/ProofCam", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(new byte[]{-1, -40, -1, -39}, written.toByteArray());
        assertEquals("Saved: Pictures/ProofCam/.._my_shot.jpg", ShadowToast.getTextOfLatestToast());
        // An image is only saved; no share chooser follows.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveSealGoesToDownloadsAndOffersToSendIt() {
        // A data URL without ";base64" is percent-decoded, so "%7B%22a%22%3A1%7D" becomes {"a":1}.
        bridge.save("capture.fseal.json", "data:application/json,%7B%22a%22%3A1%7D");
        ContentValues row = inserted(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
        assertEquals("application/json", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("{\"a\":1}", written.toString());
        assertEquals("Saved: Download/ProofCam/capture.fseal.json", ShadowToast.getTextOfLatestToast());
        // A saved seal is offered for sending: the chooser wraps a send intent whose stream is the
        // inserted Downloads row.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Send seal file", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void disallowedOrBrokenFilesShowAnError() {
        // The "sh" extension is outside jpe?g, png and json, so the name is refused before
        // anything is written.
        bridge.save("run.sh", "data:text/plain,echo");
        assertEquals("Error: file type not allowed", ShadowToast.getTextOfLatestToast());
        // saveToGallery shows nothing on success, but a failed call still shows a toast, bringing
        // the count to two.
        bridge.saveToGallery("shot.jpg", "not a data url");
        assertEquals(2, ShadowToast.shownToastCount());
        bridge.share("page.html", "data:text/html,<p>", "x");
        assertEquals("Error: file type not allowed", ShadowToast.getTextOfLatestToast());
        // None of the three failures left a row behind.
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void saveToGalleryIsSilent() {
        // Four base64 characters decode to three bytes, here 0, 1 and 2.
        bridge.saveToGallery("shot.png", "data:image/png;base64,AAEC");
        assertEquals("Pictures/ProofCam", inserted(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(new byte[]{0, 1, 2}, written.toByteArray());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareWritesCacheFileAndOpensChooser() throws Exception {
        // The third argument becomes the send intent's text, and the file goes to cache/share
        // under its own name.
        bridge.share("shot.jpg", JPEG, "sha256 abc");
        File file = new File(activity.getCacheDir(), "share/shot.jpg");
        assertArrayEquals(new byte[]{-1, -40, -1, -39}, Files.readAllBytes(file.toPath()));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/jpeg", send.getType());
        assertEquals("sha256 abc", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // Reading the URI back through the resolver shows the provider serves the same bytes the
        // share wrote.
        assertEquals("com.fortress.attestsample.files", uri.getAuthority());
        assertArrayEquals(new byte[]{-1, -40, -1, -39}, activity.getContentResolver().openInputStream(uri).readAllBytes());
    }

    @Test
    public void attestSealSignsTheStatement() throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Counted first, so the end can compare the alias count.
        int before = keys.size();
        JSONObject seal = new JSONObject(bridge.attestSeal(STATEMENT, SHA));
        assertEquals("Software", seal.getString("securityLevel"));
        // The chain is leaf first, so index 0 holds the certificate whose key made the signature.
        assertEquals(2, seal.getJSONArray("chain").length());
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(seal.getJSONArray("chain").getString(0), Base64.DEFAULT))));
        // The signature covers the statement's UTF-8 bytes exactly as passed in.
        verifier.update(STATEMENT.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(seal.getString("signature"), Base64.DEFAULT)));
        // The key is made for this seal alone.
        assertEquals(before, keys.size());
    }

    private String sealError(String statement, String sha) throws Exception {
        // Clearing the last seal time keeps the rate rule from answering first, so each call shows
        // the rule under test.
        activity.lastSealTime = 0;
        return new JSONObject(bridge.attestSeal(statement, sha)).getString("error");
    }

    @Test
    public void attestSealRules() throws Exception {
        // Only the digest argument changes, so the statement's media.sha256 no longer matches and
        // SealValidator rejects it.
        assertTrue(sealError(STATEMENT, SHA.replace('c', 'd')).contains("not a seal statement"));
        String notHex = SHA.replace('c', 'z');
        // Both the statement and the digest use the 'z' variant, so the validator's length and
        // pattern checks pass and the failure comes from converting non-hex digits.
        assertTrue(sealError(STATEMENT.replace(SHA, notHex), notHex).contains("NumberFormatException"));

        // The first seal succeeds and records its time; the immediate second one is refused.
        bridge.attestSeal(STATEMENT, SHA);
        assertTrue(new JSONObject(bridge.attestSeal(STATEMENT, SHA)).getString("error").contains("too many seals"));

        // Same asset host but a different path, so isCapturePage is false.
        activity.currentUrl = "https://appassets.androidplatform.net/assets/other.html";
        assertTrue(sealError(STATEMENT, SHA).contains("capture page only"));
    }
}
