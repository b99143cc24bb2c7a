/*
 * Runnable that switches on an integer kind and runs one action on an untyped target, cast at run
 * time to whatever type that kind expects. Kind 0 is the capture flow: it hashes the captured
 * image, gets an attested key, signs a fixed seal text, writes capture.fseal.json and hands a
 * summary report to the activity. The other kinds forward one call to a session, device, renderer,
 * future or surface object, and some first check a device state value. Kind and target must agree,
 * because each branch casts without checking and a mismatch throws ClassCastException.
 */
package app.attest

import android.util.Base64
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.util.Preconditions
import app.camera.compat.CameraCompat.getKeyAttestationInfo
import camera.CameraStateCallback
import camera.DeviceCallback
import camera.ReopenTask
import camera.SessionHandle
import camera.SessionRunner
import camera.StateObserver
import com.fortress.attestsample.MainActivity
import core.Pipeline
import core.RenderHost
import core.Resource
import render.GlRenderer
import render.RenderQueue
import render.RenderSurface
import session.PendingStep
import session.SessionStarter
import session.StartRequest
import threading.ThreadGuard
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.time.Instant
import java.util.LinkedHashSet
import java.util.concurrent.Future
import org.json.JSONArray
import org.json.JSONObject

class CaptureTask(@JvmField val target: Any, @JvmField val kind: Int) : Runnable {
    /**
     * Builds a kind-2 task, so run() calls start() on the starter; the request argument is not
     * stored.
     */
    constructor(starter: SessionStarter, request: StartRequest) : this(starter, 2)

    // Runs the action selected by [kind] on [target]
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any kind outside 0 to 16 falls to the else branch, which treats the target as a
        // RenderHost.
        when (kind) {
            0 -> {
                val activity = target as MainActivity
                // ── 1 · The bytes that came off the sensor ──
                val file = activity.captureFile.get()
                // The SHA-256 of these exact bytes is both the reported hash and the media.sha256
                // line that gets signed.
                val image = file.readBytes()
                val digest = MessageDigest.getInstance("SHA-256").digest(image)
                // Lowercase hex with two digits per byte, so a byte 0x0a becomes "0a" and the
                // 32-byte digest becomes 64 characters.
                val sha = digest.joinToString("") { "%02x".format(it) }
                activity.log("capture ${image.size} B  sha256=$sha")

                val report = JSONObject().put("captureSha256", sha)

                // ── 2 · Android Key Attestation ──
                val alias = "fortress-capture-${System.currentTimeMillis()}"
                // Asks for an attested key under the new alias, passing the raw 32-byte digest;
                // progress messages go to the activity log.
                val result = getKeyAttestationInfo(
                    activity.packageManager,
                    alias,
                    digest
                ) { message ->
                    activity.log(message)
                }

                // The first component is the certificate chain as DER byte arrays; the second is a
                // security-level string.
                val certs: List<ByteArray> = result.component1()
                val keySecurityLevel: String = result.component2()

                report.put(
                    "androidKeyAttestation",
                    JSONObject().put(
                        "chain",
                        JSONArray(certs.map { Base64.encodeToString(it, Base64.NO_WRAP) })
                    )
                )
                report.put("keySecurityLevel", keySecurityLevel)
                activity.log(
                    "key attestation: ${certs.size} certs, " +
                            "key security level = $keySecurityLevel"
                )

                // ── 3 · Write the actual .fseal.json ──
                val capturedAt = Instant.now().toString()
                // Five newline-terminated lines are signed. capturedAt, sha and the producer
                // string are reused unchanged in the JSON below, so the signed text can be rebuilt
                // from the seal file.
                val signedBytes = (
                        "FORTRESS-SEAL/1.0\n" +
                                "media.type=image/jpeg\n" +
                                "media.sha256=$sha\n" +
                                "captured_at=$capturedAt\n" +
                                "producer=ProofCam-android/0.4\n"
                        ).toByteArray(Charsets.UTF_8)

                // SHA256withECDSA returns a DER-encoded signature, which is why the seal records
                // encoding "der".
                val attSig = Signature.getInstance("SHA256withECDSA").apply {
                    val ks = KeyStore.getInstance("AndroidKeyStore").apply {
                        load(null)
                    }
                    // Relies on getKeyAttestationInfo having created a key under this alias; if
                    // none exists, getKey returns null and the cast throws.
                    initSign(ks.getKey(alias, null) as PrivateKey)
                    update(signedBytes)
                }.sign()

                // The seal embeds the whole image as Base64, so the file is larger than the
                // capture.
                val fseal = JSONObject()
                    .put("format", "FORTRESS-SEAL/1.0")
                    .put(
                        "media", JSONObject()
                            .put("type", "image/jpeg")
                            .put("sha256", sha)
                            .put("data", Base64.encodeToString(image, Base64.NO_WRAP))
                    )
                    .put("captured_at", capturedAt)
                    .put("producer", "ProofCam-android/0.4")
                    .put("signer", JSONObject().put("kind", "attested-key"))
                    .put(
                        "attestation", JSONObject().put(
                            "androidKeyAttestation",
                            JSONObject().put(
                                "chain",
                                JSONArray(certs.map { Base64.encodeToString(it, Base64.NO_WRAP) })
                            )
                        )
                    )
                    .put(
                        "signature", JSONObject()
                            .put("alg", "ES256")
                            .put("encoding", "der")
                            .put("value", Base64.encodeToString(attSig, Base64.NO_WRAP))
                    )

                // The fixed file name means each capture overwrites the previous seal.
                val out = File(activity.getExternalFilesDir(null), "capture.fseal.json")
                out.writeText(fseal.toString())
                activity.log("wrote ${out.absolutePath} (seal file, ${out.length()} B)")

                // ── 4 · Play Integrity (optional, needs a cloud project) ──
                report.put(
                    "playIntegrity",
                    JSONObject()
                        .put("status", "not configured (no cloud project number)")
                )
                activity.log(
                    "Play Integrity: NOT CONFIGURED — " +
                            "set cloudProjectNumber in gradle.properties"
                )

                // The report carries the hash, chain, key level and Play Integrity status, but not
                // the seal or signature.
                activity.showResult(report)
            }
            1 -> (target as PendingStep).execute()
            2 -> (target as SessionStarter).start()
            3 -> {
                val task = target as ReopenTask
                if (!task.cancelled) {
                    // Runs only when not cancelled; throws IllegalStateException unless the device
                    // state equals 7, and only then chooses between reopen and close.
                    Preconditions.checkState(task.controller.device.state == 7, null)
                    if (task.controller.shouldReopen()) {
                        task.controller.device.reopen(true)
                    } else {
                        task.controller.device.close(true)
                    }
                }
            }
            4 -> (target as StateObserver).notifyChanged()
            // Notifies handles in the set's insertion order, passing each handle to itself.
            5 -> for (handle in target as LinkedHashSet<SessionHandle>) {
                handle.notifyClosed(handle)
            }
            6 -> {
                val handle = target as SessionHandle
                // The handle is passed as the argument to its own callback.
                handle.notifyConfigured(handle)
            }
            7 -> SessionRunner.finish(target as SessionRunner)
            8 -> (target as Resource).release()
            9 -> (target as Pipeline).update()
            10 -> {
                val callback = target as DeviceCallback
                // Closes only when the device state equals 2; otherwise nothing happens.
                if (callback.device.state == 2) {
                    callback.device.close(false)
                }
            }
            11 -> {
                val callback = target as CameraStateCallback
                // finishClose runs only when the device state equals 4.
                if (callback.device.state == 4) {
                    callback.device.finishClose()
                }
            }
            // Passing true allows the task to be interrupted if it is already running.
            12 -> (target as Future<*>).cancel(true)
            13 -> {
                // Completes the waiting future with a failure instead of a result.
                val e = Exception("Failed to snapshot: OpenGLRenderer not ready.")
                (target as CallbackToFutureAdapter.Completer<*>).setException(e)
            }
            14 -> (target as RenderSurface).close()
            15 -> {
                val renderer = target as GlRenderer
                // The closed flag is set before cleanUp runs.
                renderer.closed = true
                renderer.cleanUp()
            }
            16 -> (target as RenderQueue).drain()
            else -> {
                // Null outputs mean no work; otherwise ThreadGuard.check() runs before each
                // detach, and each surface is marked released after it is detached.
                val outputs = (target as RenderHost).outputs
                if (outputs != null) {
                    for (surface in outputs.values) {
                        ThreadGuard.check()
                        surface.detach()
                        surface.released = true
                    }
                }
            }
        }
    }
}
