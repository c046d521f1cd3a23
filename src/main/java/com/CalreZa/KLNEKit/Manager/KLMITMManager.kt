package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.SSL.KLSSLUtils

import java.security.KeyPair
import java.security.KeyStore
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine

/**
 * MITM of HTTPS: which hosts are decrypted (the [MITM] hostname list, with `*`/`?` wildcards,
 * `-host` exclusions, an optional `:port` where 443 is the default, and hostname-disabled), the
 * CA out of ca-p12 / ca-passphrase, and a server-side TLS engine with a leaf certificate from
 * that CA for each host.
 */
object KLMITMManager {
    private val lock = Any()
    private var authority: KLSSLUtils.KLCertificateAuthority? = null
    private var leafKeyPair: KeyPair? = null
    private val contexts = ConcurrentHashMap<String, SSLContext>()
    private val hosts = ArrayList<String>()
    private var disabled: List<String> = emptyList()

    @Volatile
    var enabled: Boolean = false
        set(value) {
            // Without a CA there is nothing to intercept with, so MITM cannot be turned on.
            field = value && authority != null
        }

    @Volatile
    var skipServerCertVerify: Boolean = false
        private set

    @Volatile
    var h2Enabled: Boolean = true
        private set

    @Volatile
    var autoQUICBlock: Boolean = false
        private set

    fun start(configuration: KLConfiguration) {
        synchronized(lock) {
            authority = KLSSLUtils.certificateAuthorityFromP12(configuration.mitm_P12, configuration.mitm_Pass)
            if (authority == null && configuration.mitm_P12.isNotBlank()) {
                KLLogWarning { "MITM: the CA in ca-p12 could not be opened with ca-passphrase" }
            }
            leafKeyPair = null
            contexts.clear()
            hosts.clear()
            configuration.mitm_Hosts.forEach { addHostLocked(it) }
            disabled = configuration.mitm_HostnameDisabled.mapNotNull { normalizedHost(it) }
            skipServerCertVerify = configuration.mitm_SkipCertVerify
            h2Enabled = configuration.mitm_H2Enabled
            autoQUICBlock = configuration.mitm_AutoQUICBlock
            enabled = configuration.mitm_Enabled
        }
    }

    fun stop() {
        synchronized(lock) {
            enabled = false
            authority = null
            leafKeyPair = null
            contexts.clear()
            hosts.clear()
            disabled = emptyList()
            skipServerCertVerify = false
            h2Enabled = true
            autoQUICBlock = false
        }
    }

    fun currentHosts(): List<String> = synchronized(lock) { hosts.toList() }

    fun disabledHosts(): List<String> = synchronized(lock) { disabled.toList() }

    /** Adds a hostname entry; returns it as stored, or null when it is not a hostname entry. */
    fun addHost(host: String): String? = synchronized(lock) { addHostLocked(host) }

    fun removeHost(host: String): Boolean = synchronized(lock) {
        val normalized = normalizedHost(host) ?: return false
        hosts.remove(normalized)
    }

    fun removeHostAt(index: Int): Boolean = synchronized(lock) {
        if (index !in hosts.indices) return false
        hosts.removeAt(index)
        true
    }

    fun clearHosts() {
        synchronized(lock) { hosts.clear() }
    }

    /** Interception, like the other licensed features, stays off while the licence is refused. */
    fun shouldIntercept(host: String?, port: Int): Boolean {
        if (!enabled || host.isNullOrEmpty()) return false
        if (!hostIsListed(host, port)) return false
        return licensed()
    }

    /** Whether host:port is on the hostname list and neither excluded nor disabled. */
    internal fun hostIsListed(host: String, port: Int): Boolean {
        val name = host.lowercase(Locale.ROOT).trimEnd('.')
        val (entries, off) = synchronized(lock) { hosts.toList() to disabled }
        if (off.any { entryMatches(it, name, port) }) return false
        if (entries.any { it.startsWith("-") && entryMatches(it.substring(1), name, port) }) return false
        return entries.any { !it.startsWith("-") && entryMatches(it, name, port) }
    }

    /** QUIC to an intercepted host is blocked so the client falls back to TCP, where MITM works. */
    fun shouldAutoBlockQUIC(host: String?, port: Int): Boolean = autoQUICBlock && shouldIntercept(host, port)

    /**
     * The server side of the client's TLS: a leaf for host from the CA, answering ALPN with the
     * first client protocol in protocols. Null without a CA or when the leaf cannot be issued.
     */
    fun serverEngine(host: String, port: Int, protocols: List<String>): SSLEngine? {
        if (!licensed()) return null
        val context = contextFor(host.lowercase(Locale.ROOT).trimEnd('.')) ?: return null
        val engine = context.createSSLEngine(host, port)
        engine.useClientMode = false
        val supported = ArrayList(protocols)
        engine.setHandshakeApplicationProtocolSelector { sslEngine, offered -> selectApplicationProtocol(supported, sslEngine, offered) }
        return engine
    }

    /** The first protocol the client offers that MITM speaks with it, or "" for no ALPN. */
    fun selectApplicationProtocol(supported: ArrayList<String>, engine: SSLEngine, offered: List<String>): String =
        offered.firstOrNull { it in supported } ?: ""

    /**
     * What to offer the upstream server, read from the client's ClientHello: the client's ALPN
     * protocols that MITM handles (h2 only while enabled). Null while the ClientHello is still
     * incomplete; empty when it has no ALPN or is not a ClientHello.
     */
    fun upstreamALPNOffer(clientHello: ByteArray): List<String>? {
        val offered = clientHelloALPN(clientHello) ?: return null
        val handled = if (h2Enabled) listOf("h2", "http/1.1") else listOf("http/1.1")
        return offered.filter { it in handled }
    }

    /** The protocols offered to the client once the upstream chose one (null: it chose none). */
    fun clientALPNFollowing(negotiated: String?): List<String> =
        if (negotiated == "h2" && h2Enabled) listOf("h2") else listOf("http/1.1")

    private fun licensed(): Boolean = KLRunManager.licenseInactiveItems()["licensed"] == true

    private fun addHostLocked(host: String): String? {
        val normalized = normalizedHost(host) ?: return null
        if (normalized !in hosts) hosts.add(normalized)
        return normalized
    }

    private fun normalizedHost(host: String): String? {
        val value = host.trim().lowercase(Locale.ROOT)
        if (value.isEmpty() || value == "-" || value.any { it.isWhitespace() || it == '/' || it == ',' }) return null
        return value
    }

    private fun entryMatches(entry: String, host: String, port: Int): Boolean {
        val colon = entry.lastIndexOf(':')
        val hasPort = colon > 0 && !entry.substring(0, colon).contains(':') && entry.substring(colon + 1).all { it.isDigit() || it == '*' }
        val pattern = if (hasPort) entry.substring(0, colon) else entry
        val portPattern = if (hasPort) entry.substring(colon + 1) else "443"
        if (portPattern != "*" && portPattern.toIntOrNull() != port) return false
        return globMatches(pattern.trimEnd('.'), host)
    }

    private fun globMatches(pattern: String, text: String): Boolean {
        val regex = buildString {
            pattern.forEach { c ->
                when (c) {
                    '*' -> append(".*")
                    '?' -> append('.')
                    else -> append(Regex.escape(c.toString()))
                }
            }
        }
        return Regex(regex).matches(text)
    }

    private fun contextFor(host: String): SSLContext? {
        contexts[host]?.let { return it }
        val (ca, keyPair) = synchronized(lock) {
            val ca = authority ?: return null
            ca to (leafKeyPair ?: KLSSLUtils.newLeafKeyPair().also { leafKeyPair = it })
        }
        return runCatching {
            val leaf = KLSSLUtils.issueLeafCertificate(ca, host, keyPair)
            val store = KeyStore.getInstance("PKCS12")
            store.load(null, null)
            store.setKeyEntry("leaf", keyPair.private, KEY_PASSWORD, arrayOf(leaf, ca.certificate))
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(store, KEY_PASSWORD) }
                .keyManagers
            SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        }.onFailure { error ->
            KLLogWarning { "MITM: no certificate for ${KLLogManager.boundedString(host, 253)}: ${error.javaClass.simpleName}" }
        }.getOrNull()?.also { contexts[host] = it }
    }

    /**
     * The ALPN protocol names of the ClientHello at the start of data (TLS records of type 22);
     * null while it is incomplete.
     */
    private fun clientHelloALPN(data: ByteArray): List<String>? {
        if (data.isEmpty()) return null
        if (data[0].toInt() != 0x16) return emptyList()
        // The handshake message may span several records.
        val handshake = java.io.ByteArrayOutputStream()
        var offset = 0
        var needed = -1
        while (needed < 0 || handshake.size() < needed) {
            if (offset + 5 > data.size) return null
            if (data[offset].toInt() != 0x16) return emptyList()
            val length = uint16(data, offset + 3)
            if (offset + 5 + length > data.size) return null
            handshake.write(data, offset + 5, length)
            offset += 5 + length
            val bytes = handshake.toByteArray()
            if (needed < 0 && bytes.size >= 4) {
                if (bytes[0].toInt() != 1) return emptyList()
                needed = 4 + (((bytes[1].toInt() and 0xff) shl 16) or uint16(bytes, 2))
            }
        }
        val hello = handshake.toByteArray()
        return runCatching {
            var p = 4 + 2 + 32
            p += 1 + (hello[p].toInt() and 0xff)
            p += 2 + uint16(hello, p)
            p += 1 + (hello[p].toInt() and 0xff)
            if (p + 2 > needed) return@runCatching emptyList<String>()
            val end = p + 2 + uint16(hello, p)
            p += 2
            while (p + 4 <= end) {
                val type = uint16(hello, p)
                val length = uint16(hello, p + 2)
                p += 4
                if (type == 16) {
                    val protocols = ArrayList<String>()
                    var q = p + 2
                    val listEnd = p + 2 + uint16(hello, p)
                    while (q < listEnd) {
                        val size = hello[q].toInt() and 0xff
                        protocols += String(hello, q + 1, size, Charsets.US_ASCII)
                        q += 1 + size
                    }
                    return@runCatching protocols
                }
                p += length
            }
            emptyList()
        }.getOrDefault(emptyList())
    }

    private fun uint16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

    private val KEY_PASSWORD = "mitm".toCharArray()
}
