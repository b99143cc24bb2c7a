// Camera2 request options inside a camera Config: each is named by its CaptureRequest.Key and
// carries that key as its token.
package camera2

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.impl.Config
import androidx.camera.core.impl.MutableOptionsBundle

object CaptureKeys {
    const val PREFIX = "camera2.captureRequest.option."

    @JvmStatic
    fun toOption(key: CaptureRequest.Key<*>): Config.Option<Any> = Config.Option.create(PREFIX + key.name, Any::class.java, key)
}

/** The Camera2 request options of a config, apart from the rest of its options. */
class ConfigAccess private constructor(@JvmField val options: Config) {
    companion object {
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun from(config: Config): ConfigAccess {
            val options = MutableOptionsBundle.create()
            config.findOptions(CaptureKeys.PREFIX) { option ->
                options.insertOption(option as Config.Option<Any?>, config.retrieveOption(option))
                true
            }
            return ConfigAccess(options)
        }
    }
}
