/*
 * Gives a WebView page in ProofCamActivity methods for saving, sharing, attested sealing, managed
 * configuration and native capture. Save and share sanitize the name, check it against the
 * activity's namePolicy, decode the data URL and write the bytes; outcomes and errors are posted
 * to the UI thread as runnables, not returned to the page. attestSeal checks the page and a time
 * gap, signs the statement with a freshly attested keystore key, deletes that key and returns
 * JSON, reporting any failure in an error field. saveFile carries no JavascriptInterface
 * annotation and here is called by save and saveToGallery.
 */
package app.attest

import android.content.ContentValues
import android.content.Context
import android.content.RestrictionsManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import app.camera.compat.CameraCompat.getKeyAttestationInfo
import com.fortress.attestsample.ProofCamActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import ui.ErrorNotice

class ProofCamBridge(@JvmField val activity: ProofCamActivity) {
    fun saveFile(
        name: String,
        dataUrl: String,
        toGallery: Boolean
    ): Pair<Uri, String> {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", e.g.
        // "my photo.jpg" becomes "my_photo.jpg".
        val safeName =
            name.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The policy pattern must match the whole sanitized name, not just part of it.
        if (!this.activity.namePolicy.allowedNames.matcher(safeName).matches())
            throw IllegalArgumentException("file type not allowed")
        // "data:image/png;base64,..." yields "image/png"; "data:,abc" yields an empty string and
        // so application/octet-stream.
        val mimeType = dataUrl.substringAfter("data:").substringBefore(',').substringBefore(';')
            .ifEmpty { "application/octet-stream" }
        val bytes = ProofCamActivity.decodeData(this.activity, dataUrl)
            val subdir = "ProofCam"
            val relPath = (
                    if (toGallery) Environment.DIRECTORY_PICTURES
                    else Environment.DIRECTORY_DOWNLOADS
                    ) + "/$subdir"
            // From API 29 on the bytes go through MediaStore into Pictures or Downloads under the
            // ProofCam subfolder.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val values = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, safeName)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                }
                val collection =
                    if (toGallery) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Downloads.EXTERNAL_CONTENT_URI
                // A null insert result throws here; both callers catch it and show an ErrorNotice.
                val target = this.activity.contentResolver.insert(collection, values)!!
                this.activity.contentResolver
                    .openOutputStream(target)!!.use { it.write(bytes) }
                target
            } else {
                // Below API 29: write into the app-specific external files dir
                val out = File(this.activity.getExternalFilesDir(null), safeName)
                out.writeBytes(bytes)
                Uri.fromFile(out)
            }
        // Below API 29 the file lies in the app's own folder, so its real path is shown.
        val location = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "$relPath/$safeName"
            else uri.path!!
        return uri to location
    }

    @JavascriptInterface
    fun producer(): String = "ProofCam-android/0.4"

    @JavascriptInterface
    fun managedConfig(): String {
        // Managed configuration values exposed to the page
        val restrictions = (this.activity.getSystemService(Context.RESTRICTIONS_SERVICE)
                as RestrictionsManager).applicationRestrictions
        val config = JSONObject()
        // Only keys that are actually set are copied, so with no managed configuration the result
        // is "{}".
        listOf("uploadTarget", "euCopy", "retentionDays").forEach { key ->
                if (restrictions.containsKey(key)) config.put(key, restrictions.get(key))
        }
        return config.toString()
    }

    @JavascriptInterface
    fun save(name: String, dataUrl: String) {
        val activity = this.activity
        try {
            // Image data URLs go to the Pictures collection and everything else goes to Downloads.
            val isImg = dataUrl.startsWith("data:image/")
            val (uri, shown) = this.saveFile(name, dataUrl, isImg)
            activity.runOnUiThread(
                DispatchTask(activity, shown, this, uri, 1)
            )
        } catch (exception: Exception) {
            activity.runOnUiThread(
                ErrorNotice(activity, exception, 2)
            )
        }
    }

    @JavascriptInterface
    fun saveToGallery(name: String, dataUrl: String) {
        val activity = this.activity
        try {
            // The returned location is discarded, so success shows nothing on screen; only
            // failures post an ErrorNotice.
            saveFile(name, dataUrl, true)
        } catch (exception: Exception) {
            activity.runOnUiThread(
                ErrorNotice(activity, exception, 2)
            )
        }
    }

    @JavascriptInterface
    fun share(name: String, dataUrl: String, text: String) {
        val activity = this.activity
        try {
            val safeName = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
            if (!this.activity.namePolicy.allowedNames.matcher(safeName).matches())
                throw IllegalArgumentException("file type not allowed")
            // Shared files go to cache/share, and a later share under the same name replaces the
            // earlier file.
            val dir = File(activity.cacheDir, "share")
            dir.mkdirs()
            val file = File(dir, safeName)
            file.writeBytes(ProofCamActivity.decodeData(activity, dataUrl))
            // The authority must match a FileProvider declared by the app whose paths cover this
            // directory, otherwise getUriForFile throws and the catch reports it.
            val uri = FileProvider.getUriForFile(
                activity,
                activity.packageName + ".files",
                file
            )
            val mime = dataUrl.substringAfter("data:").substringBefore(',').substringBefore(';')
                .ifEmpty { "application/octet-stream" }
            activity.runOnUiThread(
                ShareTask(this, activity, mime, uri, text)
            )
        } catch (exception: Exception) {
            activity.runOnUiThread(
                ErrorNotice(activity, exception, 2)
            )
        }
    }

    @JavascriptInterface
    fun attestSeal(statement: String, sha256hex: String): String {
        return try {
            // Rejects calls made while the activity is not on the capture page.
            if (!ProofCamActivity.isCapturePage(this.activity))
                throw IllegalArgumentException(
                    "seals are made on the capture page only"
                )
            val now = System.currentTimeMillis()
            // A second seal within 1500 ms of the last one is refused; the time is stored before
            // validation, so a call that fails validation still starts a new gap.
            if (now - this.activity.lastSealTime <= 1500L)
                throw IllegalArgumentException("too many seals")
            this.activity.lastSealTime = now
            this.activity.sealValidator.validate(statement, sha256hex)
            // Turns each pair of hex digits into one byte, e.g. "0aff" becomes 0x0a and 0xff.
            val digest = sha256hex.chunkedSequence(2)
                .map { it.toString().toInt(16).toByte() }
                .toList()
                .toByteArray()
            val alias = "proofcam-seal-${System.currentTimeMillis()}"
            val result = getKeyAttestationInfo(
                this.activity.packageManager,
                alias,
                digest
            ) { }
            val certs = result.component1()
            val keyLevel = result.component2()
            val sig = java.security.Signature.getInstance("SHA256withECDSA").apply {
                val ks = java.security.KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                }
                initSign(ks.getKey(alias, null) as java.security.PrivateKey)
                update(statement.toByteArray(Charsets.UTF_8))
            }.sign()
            // The key is single-use: it is deleted after signing, and a failed delete is ignored
            // so the signature is still returned.
            try {
                java.security.KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                }.deleteEntry(alias)
            } catch (ignored: Throwable) {
            }
            JSONObject()
                .put(
                    "chain", JSONArray(certs.map {
                        Base64.encodeToString(it, Base64.NO_WRAP)
                    })
                )
                .put("signature", Base64.encodeToString(sig, Base64.NO_WRAP))
                .put("securityLevel", keyLevel)
                .toString()
        } catch (t: Exception) {
            // Failures come back as {"error": "..."} instead of as an exception thrown to the
            // page.
            JSONObject().put("error", t.toString()).toString()
        }
    }

    @JavascriptInterface
    fun captureNative(frontCamera: Boolean, zoomRatio: Double) {
        val activity = this.activity
        // Off the capture page the call returns silently; otherwise the camera start runs on the
        // UI thread with the chosen lens and zoom.
        if (!ProofCamActivity.isCapturePage(activity)) return
        activity.runOnUiThread(
            CameraStartTask(activity, frontCamera, zoomRatio)
        )
    }
}
