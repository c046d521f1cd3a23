package com.CalreZa.KLNEKit.Configurations

import java.io.OutputStream
import java.security.MessageDigest

/** OutputStream that feeds every written byte into the digest. */
internal class KLConfigurationSHA1ValueSink(private val digest: MessageDigest) : OutputStream() {
    override fun write(b: Int) {
        digest.update(b.toByte())
    }

    /**
     * Overridden so an array reaches the digest in one update, not OutputStream's default
     * byte-by-byte loop.
     */
    override fun write(b: ByteArray, off: Int, len: Int) {
        digest.update(b, off, len)
    }
}
