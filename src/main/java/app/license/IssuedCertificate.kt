package app.license

/**
 * A [certificate] together with the [nonce] it was issued for.
 */
internal data class IssuedCertificate(val certificate: String, val nonce: String) {
    /**
     * The full certificate and nonce appear in this string.
     */
    override fun toString(): String = "ChuteIssuedCertificate(certificate=$certificate, nonce=$nonce)"
}
