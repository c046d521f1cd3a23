package com.CalreZa.KLNEKit.SSL

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** A throwaway CA for the TLS and MITM tests, and server contexts with leaves from it. */
internal object TestCertificates {
    val authority: KLSSLUtils.KLCertificateAuthority by lazy {
        val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=KLNEKit Test CA")
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(now - 86_400_000), Date(now + 30 * 86_400_000L), name, pair.public)
        builder.addExtension(Extension.basicConstraints, true, BasicConstraints(true))
        builder.addExtension(Extension.keyUsage, true, KeyUsage(KeyUsage.keyCertSign or KeyUsage.cRLSign))
        val certificate = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private)))
        KLSSLUtils.KLCertificateAuthority(certificate, pair.private)
    }

    /** The CA as the base64 PKCS#12 of ca-p12, with passphrase "test". */
    val p12Base64: String by lazy {
        val store = KeyStore.getInstance("PKCS12")
        store.load(null, null)
        store.setKeyEntry("ca", authority.privateKey, "test".toCharArray(), arrayOf(authority.certificate))
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { store.store(it, "test".toCharArray()) }.toByteArray())
    }

    val trustStore: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ca", authority.certificate)
        }
    }

    /** A TLS server context presenting a leaf for host issued by the test CA. */
    fun serverContext(host: String): SSLContext = serverContextWithLeaf(host).first

    /** The same, with the leaf it presents. */
    fun serverContextWithLeaf(host: String): Pair<SSLContext, java.security.cert.X509Certificate> {
        val pair = KLSSLUtils.newLeafKeyPair()
        val leaf = KLSSLUtils.issueLeafCertificate(authority, host, pair)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("leaf", pair.private, "k".toCharArray(), arrayOf(leaf, authority.certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "k".toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) } to leaf
    }
}
