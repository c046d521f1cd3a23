/*
 * Lets any OutputStream writer feed bytes straight into digest, with no buffering. The caller
 * still has to finish the hash on its own MessageDigest.
 */
package com.CalreZa.KLNEKit.Configurations

import java.io.OutputStream
import java.security.MessageDigest

class SHA1ValueSink(private val digest: MessageDigest) : OutputStream() {
    /**
     * Only the low 8 bits are kept, as OutputStream.write(Int) requires: write(0x1FF) updates the
     * digest with the byte 0xFF.
     */
    override fun write(b: Int) {
        digest.update(b.toByte())
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        digest.update(b, off, len)
    }
}
