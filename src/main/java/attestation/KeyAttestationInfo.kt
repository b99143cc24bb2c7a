package attestation

/** An attested key's certificate chain (encoded, leaf first) and the security level it lives at. */
data class KeyAttestationInfo(val certificateChain: List<ByteArray>, val securityLevel: String)
