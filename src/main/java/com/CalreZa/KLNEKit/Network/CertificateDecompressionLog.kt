/*
 * Builds, only when invoked, a one-line message giving the host, the certificate compression
 * algorithm number and the compressed and uncompressed byte counts.
 */
package com.CalreZa.KLNEKit.Network

class CertificateDecompressionLog(
    private val host: String,
    private val algorithm: Int,
    private val compressedLength: Int,
    private val uncompressedLength: Int
) : () -> String {
    override fun invoke(): String =
        "uTLS: $host compressed its certificate " +
            "(algorithm $algorithm, $compressedLength -> $uncompressedLength bytes)"
}
