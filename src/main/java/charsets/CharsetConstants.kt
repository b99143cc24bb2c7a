package charsets

object CharsetConstants {
    /** The charset CameraCompat.writeString encodes with. */
    @JvmField val DEFAULT: java.nio.charset.Charset = Charsets.UTF_8
}
