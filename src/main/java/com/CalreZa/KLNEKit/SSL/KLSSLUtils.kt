package com.CalreZa.KLNEKit.SSL

import java.io.ByteArrayInputStream
import java.math.BigInteger
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import javax.security.auth.x500.X500Principal

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.ExtendedKeyUsage
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyPurposeId
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Certificates for MITM: the CA out of the configured PKCS#12, and leaf certificates issued from
 * it for each intercepted host.
 */
object KLSSLUtils {
    /** A CA certificate with its private key. */
    class KLCertificateAuthority(val certificate: X509Certificate, val privateKey: PrivateKey)

    private val random = SecureRandom()

    private val provider: Provider by lazy { bundledBouncyCastleProvider() }

    fun bundledBouncyCastleProvider(): Provider = BouncyCastleProvider()

    /**
     * Reads the CA of `ca-p12` (base64 of a PKCS#12 file) with its passphrase: the first entry
     * holding both a private key and a certificate. Null when either is missing or does not open.
     */
    fun certificateAuthorityFromP12(base64: String, passphrase: String): KLCertificateAuthority? {
        if (base64.isBlank()) return null
        return runCatching {
            val data = Base64.getMimeDecoder().decode(base64.trim())
            val password = passphrase.toCharArray()
            val store = KeyStore.getInstance("PKCS12")
            store.load(ByteArrayInputStream(data), password)
            store.aliases().toList().firstNotNullOfOrNull { alias ->
                val key = runCatching { store.getKey(alias, password) }.getOrNull() as? PrivateKey
                val certificate = store.getCertificate(alias) as? X509Certificate
                if (key != null && certificate != null) KLCertificateAuthority(certificate, key) else null
            }
        }.getOrNull()
    }

    /** The key pair every leaf certificate shares (EC P-256). */
    fun newLeafKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(256, random) }.generateKeyPair()

    /**
     * A server certificate for host (a DNS name or an IP address) signed by the CA, valid from a
     * day ago for a year but never past the CA's own end.
     */
    fun issueLeafCertificate(authority: KLCertificateAuthority, host: String, keyPair: KeyPair): X509Certificate {
        val now = System.currentTimeMillis()
        val notBefore = Date(now - DAY_MILLIS)
        val notAfter = Date(minOf(now + LEAF_VALIDITY_DAYS * DAY_MILLIS, authority.certificate.notAfter.time))
        val issuer = X500Name.getInstance(authority.certificate.subjectX500Principal.encoded)
        val subject = X500Name.getInstance(X500Principal("CN=" + host.replace(Regex("[,+=\"\\\\<>;#]"), "_")).encoded)
        val builder = JcaX509v3CertificateBuilder(
            issuer,
            BigInteger(64, random).abs().add(BigInteger.ONE),
            notBefore,
            notAfter,
            subject,
            keyPair.public,
        )
        val extensions = JcaX509ExtensionUtils()
        val name = if (isIPAddress(host)) {
            GeneralName(GeneralName.iPAddress, InetAddress.getByName(host).hostAddress)
        } else {
            GeneralName(GeneralName.dNSName, host)
        }
        builder.addExtension(Extension.subjectAlternativeName, false, GeneralNames(name))
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(false))
        builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.digitalSignature or KeyUsage.keyEncipherment))
        builder.addExtension(Extension.extendedKeyUsage, false, ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))
        builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(keyPair.public))
        builder.addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(authority.certificate))
        val algorithm = if (authority.privateKey.algorithm.equals("RSA", true)) "SHA256withRSA" else "SHA256withECDSA"
        val signer = JcaContentSignerBuilder(algorithm).setProvider(provider).build(authority.privateKey)
        return JcaX509CertificateConverter().setProvider(provider).getCertificate(builder.build(signer))
    }

    fun isIPAddress(host: String): Boolean =
        host.contains(':') || host.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))

    private const val DAY_MILLIS = 24L * 60 * 60 * 1000
    private const val LEAF_VALIDITY_DAYS = 365L
}
