package quirks

/** The quirks found for a camera, in the order they were found. */
class Holder(quirks: List<Any>) {
    @JvmField val quirks: List<Any> = ArrayList(quirks)
}
