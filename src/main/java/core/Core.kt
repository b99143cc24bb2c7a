// Core names that CaptureTask and CameraCompat use: members they call only.
package core

import android.hardware.camera2.CaptureResult
import android.util.Range
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.DeferrableSurface
import androidx.camera.core.impl.ReadableConfig
import render.OutputMap

fun interface Pipeline {
    fun update()
}

fun interface Resource {
    fun release()
}

/** Holds the renderer's outputs; CaptureTask's last kind releases each of them. */
class RenderHost(@JvmField val outputs: OutputMap?)

/** A read-only view of a camera Config's options. */
class CaptureConfig(private val options: Config) : ReadableConfig {
    override fun getConfig(): Config = options

    fun <T> retrieveOptionOrDefault(option: Config.Option<T>, default: T?): T? = retrieveOption(option, default)

    companion object {
        @JvmStatic fun from(config: Config) = CaptureConfig(config)
    }
}

object RangeConstants {
    /** A frame-rate range of 0 to 0: none asked for, so the template's own stays. */
    @JvmField val UNSPECIFIED = Range(0, 0)
}

/** One capture request: its template, target surfaces, options, reprocess input and tag. */
class RequestConfig(
    @JvmField val templateType: Int,
    @JvmField val surfaces: List<DeferrableSurface>,
    @JvmField val implementationOptions: Config,
    @JvmField val cameraCaptureResult: Input?,
    @JvmField val tag: Any?,
) {
    /** The earlier capture a reprocess request starts from. */
    fun interface Input {
        fun captureResult(): CaptureResult?
    }

    companion object {
        @JvmField val OPTION_FPS_RANGE: Config.Option<Range<Int>> = Config.Option.create("core.request.fpsRange", Range::class.java)
        @JvmField val OPTION_JPEG_ORIENTATION: Config.Option<Int> = Config.Option.create("core.request.jpegOrientation", Int::class.javaObjectType)
        @JvmField val OPTION_JPEG_QUALITY: Config.Option<Int> = Config.Option.create("core.request.jpegQuality", Int::class.javaObjectType)
    }
}
