/*
 * Carries a certificate string with optional source flag, expected nonce and high-water mark.
 */
package app.license

data class ChuteCertificateCheck(
    val certificate: String,
    val fromServer: Boolean = false,
    val expectedNonce: String? = null,
    val highWaterMark: Long = 0L,
)
