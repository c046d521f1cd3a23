/*
 * Wraps a Bouncy Castle ML-KEM-768 key pair on the receiving side. generate() makes a fresh pair
 * from SecureRandom, and is the only way to get an instance because the constructor is private.
 * encapsulationKey hands the encoded public key to the peer, and decapsulate() turns the peer's
 * ciphertext back into the shared secret using the private key.
 */
package com.CalreZa.KLNEKit.Network

import java.security.SecureRandom

import org.bouncycastle.crypto.AsymmetricCipherKeyPair
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

internal class KLMLKEM768 private constructor(
    private val keyPair: AsymmetricCipherKeyPair
) {
    companion object {
        /**
         * Byte sizes of the ML-KEM-768 parameter set; of these, only CIPHERTEXT_SIZE is enforced
         * in this class.
         */
        const val ENCAPSULATION_KEY_SIZE: Int = 1184
        const val CIPHERTEXT_SIZE: Int = 1088
        const val SECRET_SIZE: Int = 32

        fun generate(): KLMLKEM768 {
            val generator = MLKEMKeyPairGenerator().apply {
                init(MLKEMKeyGenerationParameters(SecureRandom(), MLKEMParameters.ml_kem_768))
            }
            return KLMLKEM768(generator.generateKeyPair())
        }
    }

    /**
     * Re-encoded from the public key on every read.
     */
    val encapsulationKey: ByteArray
        get() = (keyPair.public as MLKEMPublicKeyParameters).encoded

    fun decapsulate(ciphertext: ByteArray): ByteArray {
        // A wrong length is rejected here, before it reaches the extractor.
        if (ciphertext.size != CIPHERTEXT_SIZE) {
            throw IllegalArgumentException("ML-KEM-768 ciphertext must be $CIPHERTEXT_SIZE bytes")
        }
        val privateKey = keyPair.private as MLKEMPrivateKeyParameters
        return MLKEMExtractor(privateKey).extractSecret(ciphertext)
    }
}
