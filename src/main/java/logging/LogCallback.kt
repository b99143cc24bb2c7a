package logging

/** Receives progress messages, such as key attestation's StrongBox fallback. */
fun interface LogCallback {
    fun onMessage(message: String)
}
