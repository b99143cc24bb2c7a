/*
 * Builds Camera2 capture requests from config objects, picks device quirks from camera
 * characteristics and Build fields, creates an attested EC key in the Android Keystore and reports
 * where it lives, and supplies small helpers for proxies, contexts, futures and files.
 * createCaptureRequest first copies every raw config option through applyConfig, then adds FPS
 * range and JPEG settings and the output targets. getKeyAttestationInfo must generate the key
 * before it reads it back by alias from the keystore. getApplication starts from getAppContext,
 * and writeString hands its bytes to writeBytes. The object holds no mutable state of its own.
 */
package app.camera.compat

import futures.Completer
import futures.HookResult
import futures.HookState
import futures.ResultHook
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.view.Surface
import androidx.camera.core.Logger
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.DeferrableSurface
import androidx.core.content.ContextCompat
import attestation.KeyAttestationInfo
import camera2.CaptureKeys
import camera2.ConfigAccess
import camerainfo.CharacteristicsMap
import core.CaptureConfig
import core.RangeConstants
import core.RequestConfig
import logging.LogCallback
import quirk.BackLensQuirk
import quirk.CropQuirk
import quirk.DeviceQuirk
import quirk.ExposureQuirk
import quirk.FlashQuirk
import quirk.FrontCameraModelQuirk
import quirk.FrontCameraQuirk
import quirk.FrontLensQuirk
import quirk.HardwareLevelQuirk
import quirk.LegacyHardwareQuirk
import quirk.ModelPrefixQuirk
import quirk.MotorolaG3Quirk
import quirk.ReprocessQuirk
import quirk.SamsungBackQuirk
import quirks.Holder
import reprocess.ReprocessRequestFactory
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Locale

object CameraCompat {
    // --- Camera2 request/config ---

    @JvmStatic
    fun applyConfig(builder: CaptureRequest.Builder, config: CaptureConfig) {
        // Each option's token is cast to a CaptureRequest.Key. A key the builder rejects with
        // IllegalArgumentException is logged and skipped, so one unsupported key does not stop the
        // rest from being applied.
        val myOptions = CaptureConfig.from(ConfigAccess.from(config).options)
        for (option in myOptions.listOptions()) {
            @Suppress("UNCHECKED_CAST")
            val key = option.token as CaptureRequest.Key<Any>
            try {
                builder.set(key, myOptions.retrieveOption(option))
            } catch (e: IllegalArgumentException) {
                Logger.w("Camera2CaptureRequestBuilder", "CaptureRequest.Key is not supported: $key")
            }
        }
    }

    @JvmStatic
    fun createCaptureRequest(request: RequestConfig, device: CameraDevice?, configuredSurfaceMap: Map<DeferrableSurface, Surface>): CaptureRequest? {
        // With no open device no request can be built, so callers must handle a null result.
        if (device == null) return null

        val surfaces = request.surfaces
        // Every requested DeferrableSurface must already have a configured Surface. A missing one
        // throws rather than being dropped, and the output order follows the request's surface
        // order.
        val outputSurfaces = Collections.unmodifiableList(surfaces).map { s ->
            configuredSurfaceMap[s] ?: throw IllegalArgumentException("DeferrableSurface not in configuredSurfaceMap")
        }

        // A capture request needs at least one target, so an empty surface list yields null
        // instead of a request that cannot be submitted.
        if (outputSurfaces.isEmpty()) return null

        val templateType = request.templateType
        val inputTag = request.cameraCaptureResult
        // A reprocess request is built only when all three hold: the template is ZERO_SHUTTER_LAG,
        // an input capture result exists, and it wraps a TotalCaptureResult. For example,
        // TEMPLATE_PREVIEW with an input result still takes the plain template path.
        val builder =
            if (templateType != CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG ||
                inputTag == null || inputTag.captureResult() is TotalCaptureResult == false
            ) {
                Logger.d("Camera2CaptureRequestBuilder", "createCaptureRequest")
                device.createCaptureRequest(templateType)
            } else {
                Logger.d("Camera2CaptureRequestBuilder", "createReprocessCaptureRequest")
                ReprocessRequestFactory.createReprocessCaptureRequest(device, inputTag.captureResult() as TotalCaptureResult)
            }

        val config = request.implementationOptions
        applyConfig(builder, config as CaptureConfig)
        // If the config set CONTROL_AE_TARGET_FPS_RANGE as a raw key, applyConfig has already
        // written it. In that case the higher-level OPTION_FPS_RANGE is not allowed to replace it.
        val isFpsRangeSetByConfig = CaptureConfig.from(ConfigAccess.from(config).options).containsOption(CaptureKeys.toOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE))

        if (!isFpsRangeSetByConfig) {
            // RangeConstants.UNSPECIFIED is the sentinel for "no range requested", and it is also
            // the default, so an absent option leaves the builder untouched.
            val requestFpsRange = config.retrieveOptionOrDefault(RequestConfig.OPTION_FPS_RANGE, RangeConstants.UNSPECIFIED)!!
            if (requestFpsRange != RangeConstants.UNSPECIFIED) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, config.retrieveOptionOrDefault(RequestConfig.OPTION_FPS_RANGE, RangeConstants.UNSPECIFIED)!!)
            }
        }
        if (config.containsOption(RequestConfig.OPTION_JPEG_ORIENTATION)) {
            builder.set(CaptureRequest.JPEG_ORIENTATION, config.retrieveOption(RequestConfig.OPTION_JPEG_ORIENTATION))
        }
        if (config.containsOption(RequestConfig.OPTION_JPEG_QUALITY)) {
            // JPEG_QUALITY takes a Byte, so the Int option is narrowed with toByte.
            builder.set(CaptureRequest.JPEG_QUALITY, (config.retrieveOption(RequestConfig.OPTION_JPEG_QUALITY) as Int).toByte())
        }

        // Targets are added only after all options are set, and each one comes from the mapped
        // Surface list built above.
        for (surface in outputSurfaces) {
            builder.addTarget(surface)
        }
        // The request's tag is attached so capture callbacks can match results back to this
        // request.
        builder.setTag(request.tag)
        return builder.build()
    }

    // --- CameraCharacteristics access ---

    @JvmStatic
    fun getQuirks(characteristics: CharacteristicsMap): Holder {
        // Each check below appends at most one quirk, and the list keeps the order in which the
        // checks run.
        val result = ArrayList<Any>()

        @Suppress("DEPRECATION")
        if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            result.add(LegacyHardwareQuirk(characteristics))
        }

        characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)

        @Suppress("DEPRECATION")
        if (DeviceQuirk.DEVICES.contains(Build.DEVICE.lowercase(Locale.US))) {
            result.add(DeviceQuirk())
        }

        @Suppress("DEPRECATION")
        if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            val reprocessQuirk = ReprocessQuirk()
            // loadDetails is called on the characteristics before the ReprocessQuirk is added, and
            // only for LEGACY hardware.
            characteristics.loadDetails()
            result.add(reprocessQuirk)
        }

        // The !! throws if LENS_FACING is absent. The model name is uppercased, so MODELS must
        // hold uppercase names.
        if (FrontCameraQuirk.MODELS.contains(Build.MODEL.uppercase(Locale.US)) &&
            characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_BACK
        ) {
            result.add(FrontCameraQuirk())
        }

        if (FrontCameraModelQuirk.MODELS.contains(Build.MODEL.uppercase(Locale.US)) &&
            characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_BACK
        ) {
            result.add(FrontCameraModelQuirk())
        }

        // && binds tighter than ||, so this matches exactly three brand/model pairs, each compared
        // without regard to case.
        if ("motorola".equals(Build.BRAND, ignoreCase = true) && "MotoG3".equals(Build.MODEL, ignoreCase = true) ||
            "samsung".equals(Build.BRAND, ignoreCase = true) && "SM-G532F".equals(Build.MODEL, ignoreCase = true) ||
            "samsung".equals(Build.BRAND, ignoreCase = true) && "SM-J700F".equals(Build.MODEL, ignoreCase = true)
        ) {
            result.add(MotorolaG3Quirk())
        }

        // The break stops at the first matching prefix, so at most one ModelPrefixQuirk is added
        // even if several prefixes match.
        for (prefix in ModelPrefixQuirk.MODEL_PREFIXES) {
            if (Build.MODEL.uppercase(Locale.US).startsWith(prefix) &&
                characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_BACK
            ) {
                result.add(ModelPrefixQuirk())
                break
            }
        }

        // The brand is compared without regard to case. This applies only to front-facing cameras
        // on API levels below 33.
        if (Build.BRAND.equals("SAMSUNG", ignoreCase = true) &&
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
            characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_FRONT
        ) {
            result.add(SamsungBackQuirk())
        }

        if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            result.add(HardwareLevelQuirk())
        }

        if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            result.add(FlashQuirk())
        }

        if (characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
            result.add(ExposureQuirk())
        }

        // CropQuirk is added either for a listed front camera or for any camera on a model in
        // MODELS. A listed MODELS device's back camera therefore still gets it.
        val isFrontCropModel = CropQuirk.FRONT_CAMERA_MODELS.contains(Build.MODEL.lowercase(Locale.US)) &&
            characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_FRONT
        val scaleByHalvingPixelFormatSet = CropQuirk.MODELS.contains(Build.MODEL.lowercase(Locale.US))

        if (isFrontCropModel || scaleByHalvingPixelFormatSet) {
            result.add(CropQuirk())
        }

        if (FrontLensQuirk.MODELS.contains(Build.MODEL.lowercase(Locale.US)) &&
            characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_BACK
        ) {
            result.add(FrontLensQuirk())
        }

        if (BackLensQuirk.MODELS.contains(Build.MODEL.lowercase(Locale.US)) &&
            characteristics.get(CameraCharacteristics.LENS_FACING)!! == CameraCharacteristics.LENS_FACING_FRONT
        ) {
            result.add(BackLensQuirk())
        }

        // Holder receives the list in the order the checks ran.
        return Holder(result)
    }

    // --- Android Keystore / attestation ---

    @JvmStatic
    fun getKeyAttestationInfo(
        packageManager: PackageManager,
        keyAlias: String,
        attestationChallenge: ByteArray?,
        log: LogCallback,
    ): KeyAttestationInfo {
        // Determine if StrongBox (a separate secure chip) is available, or
        // fall back to the TEE (TrustedEnvironment).
        val strongBoxAvailable = packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        // The first attempt uses StrongBox only if the system feature is declared. If StrongBox
        // generation still fails with StrongBoxUnavailableException, the key is regenerated under
        // the same alias in the TEE.
        try {
            generateAttestationKey(keyAlias, attestationChallenge, strongBoxAvailable)
        } catch (e: StrongBoxUnavailableException) {
            log.onMessage("StrongBox unavailable, falling back to TEE")
            generateAttestationKey(keyAlias, attestationChallenge, strongBox = false)
        }

        // The chain is read back by alias, and each certificate is turned into its encoded byte
        // form. The leaf certificate carries the attestation challenge.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val certChain = ks.getCertificateChain(keyAlias).map { it.encoded }

        val ks2 = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The keystore hands back an opaque private key, so KeyInfo must come from a KeyFactory
        // using the AndroidKeyStore provider.
        val key = ks2.getKey(keyAlias, null) as PrivateKey
        val factory = KeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
        val keyInfo = factory.getKeySpec(key, KeyInfo::class.java)

        // On API 31 and later the exact level is known, and an unrecognised value keeps its raw
        // number in the label. Earlier versions can only report whether the key is inside secure
        // hardware.
        val securityLevel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (keyInfo.securityLevel) {
                KeyProperties.SECURITY_LEVEL_SOFTWARE -> "Software"
                KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TrustedEnvironment"
                KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                else -> "unknown(${keyInfo.securityLevel})"
            }
        } else {
            @Suppress("DEPRECATION")
            if (keyInfo.isInsideSecureHardware) "secure hardware (TEE or StrongBox, API<31 cannot tell)" else "Software"
        }

        return KeyAttestationInfo(certChain, securityLevel)
    }

    @JvmStatic
    fun generateAttestationKey(keyAlias: String, challenge: ByteArray?, strongBox: Boolean) {
        // The key is a P-256 EC signing key with a SHA-256 digest. The challenge is embedded in
        // the attestation certificate, and a null challenge is passed to the builder as is.
        val spec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
            .setIsStrongBoxBacked(strongBox)
            .build()
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(spec)
        // The generated pair stays in the keystore under keyAlias. The return value is not used,
        // because callers look the key up by alias.
        kpg.generateKeyPair()
    }

    // --- Proxy / reflection ---

    @JvmStatic
    fun createProxy(iface: Class<*>, handler: InvocationHandler?): Any? =
        handler?.let { iface.cast(Proxy.newProxyInstance(CameraCompat::class.java.classLoader, arrayOf(iface), it)) }

    // --- Multi-version Context handling ---

    @JvmStatic
    fun getAppContext(context: Context): Context {
        // On API 30 and later, the attribution tag of the given context is copied onto the
        // application context so later calls keep the same attribution. Earlier versions get the
        // plain application context.
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val attributionTag = ContextCompat.getAttributionTag(context)
            return if (attributionTag != null) ContextCompat.createAttributionContext(appContext, attributionTag) else appContext
        }
        return appContext
    }

    @JvmStatic
    fun getApplication(context: Context?): Application? {
        // A null context throws NullPointerException here. The loop unwraps base contexts until it
        // reaches an Application, and returns null when the chain ends in a non-wrapper first.
        var ctx: Context? = getAppContext(context!!)
        while (ctx is ContextWrapper) {
            if (ctx is Application) return ctx
            val wrapper = ctx
            ctx = ctx.baseContext
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val attributionTag = ContextCompat.getAttributionTag(wrapper)
                // Each unwrapped base context gets the attribution tag of the wrapper it came
                // from, so the tag is not lost while walking down the chain.
                if (attributionTag != null) ctx = ContextCompat.createAttributionContext(ctx, attributionTag)
            }
        }
        return null
    }

    // --- Future bridging ---

    @JvmStatic
    fun <T> runWithHooks(function: ResultHook): HookResult<T> {
        // The completer and the HookResult point at each other, so the hook can complete the
        // future the caller receives.
        val completion = Completer<T>()
        completion.state = HookState()
        val result = HookResult(completion)
        completion.future = result
        // The tag defaults to the hook's class and is replaced by attachCompleter's return value
        // only when that value is non-null.
        completion.tag = function.javaClass
        try {
            val value = function.attachCompleter(completion)
            if (value != null) completion.tag = value
        } catch (e: Exception) {
            // An exception from attachCompleter fails the returned future instead of propagating,
            // so the caller always gets a HookResult back.
            result.delegate.setException(e)
        }
        return result
    }

    // --- File helpers ---

    @JvmStatic
    fun writeBytes(file: File, bytes: ByteArray) {
        // The file is created or overwritten, and use closes the stream even if write throws.
        file.outputStream().use { it.write(bytes) }
    }

    @JvmStatic
    fun writeString(file: File, text: String) {
        // The text is encoded as UTF-8, not in the platform default charset.
        writeBytes(file, text.toByteArray(Charsets.UTF_8))
    }
}
