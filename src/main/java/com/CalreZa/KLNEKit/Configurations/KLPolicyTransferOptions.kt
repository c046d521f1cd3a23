/*
 * Holds the per-policy transfer options and converts them between configuration text and typed
 * fields. setWithConfig takes one key/value pair per call, resolves aliases and sets a field; when
 * a key or value is not accepted, it records the key and keeps the raw pair as a carried option.
 * completeCheck runs after all pairs are read: it turns the numbered padding entries into
 * paddingScheme, and it only accepts them if "stop" came before them.
 * recordOptionsNotHonouredByPolicyType flags keys that the chosen policy type ignores. toString,
 * policyLineOptionsString and the header helpers write the fields back as ", key=value" fragments
 * and can hide secrets while doing so.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLMonoLiteAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022UDPHopping
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Network.KLXHTTPConfig
import com.CalreZa.KLNEKit.RawSocket.SSH.KLSSHHostKeyPin
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max

/**
 * A mutable holder with one field per option. An empty string, zero, false or null means the
 * option was not set, and the writers emit only values that differ from these defaults, so a value
 * set back to its default reads back as absent.
 */
class KLPolicyTransferOptions {

    var allowOtherInterface: Boolean = false
    var keepalive: Int = 0
    var keepaliveCount: Int = 0
    var idleTimeout: Int = 0
    var fastOpen: Boolean = false
    var tls: Boolean = false
    var sni: String = ""
    var alpn: List<String> = emptyList()
    var skipVerify: Boolean = false
    var certFingerprint: String = ""
    var wsEnable: Boolean = false
    var wsPath: String = ""
    var wsHeader: Map<String, String> = emptyMap()
    /**
     * This is the only boolean that defaults to true, so toString writes "ws-mux=false" only when
     * it has been turned off.
     */
    var wsMux: Boolean = true
    var grpcEnable: Boolean = false
    var grpcServiceName: String = ""
    var grpcMultiMode: Boolean = false
    var xhttpEnable: Boolean = false
    var xhttpPath: String = ""
    var xhttpHost: String = ""
    var xhttpMode: String = ""
    var xhttpHeader: Map<String, String> = emptyMap()
    var xhttpMaxPostBytes: Int = 0
    var xhttpMinPostIntervalMs: Int = 0
    var xhttpPadding: String = ""
    var xhttpDownloadServer: String = ""
    var xhttpDownloadPort: Int = 0
    var xhttpXmuxMaxConcurrency: Int = 0
    var xhttpXmuxMaxConnections: Int = 0
    var xhttpXmuxMaxReuseTimes: Int = 0
    var xhttpXmuxMaxLifetimeSeconds: Int = 0
    var xtls: Boolean = false
    var ech: Boolean = false
    var echConfig: String = ""
    var echPublicName: String = ""
    var h2Connect: Boolean = false
    /**
     * Tri-state value. null means no explicit choice, and fallsBackToHTTP1 then works out the
     * behaviour from alpn. Both recordOptionsNotHonouredByPolicyType and toString treat any
     * non-null value as set.
     */
    var http1Fallback: Boolean? = null

    /**
     * HTTP/2 CONNECT needs TLS. After that, either the explicit h2Connect flag or an "h2" ALPN
     * entry is enough. For example, tls=true with alpn=["H2"] gives true, and tls=false with
     * h2Connect=true gives false.
     */
    fun usesHTTP2Connect(): Boolean = this.tls && (this.h2Connect || this.alpnNames("h2"))

    /**
     * An entry must equal the name exactly, ignoring case; partial matches do not count.
     */
    private fun alpnNames(name: String): Boolean {
        return this.alpn.any { it.equals(name, ignoreCase = true) }
    }

    /**
     * True when HTTP/2 is used and no HTTP/1.1 fallback is allowed. http2ConnectALPN uses this to
     * offer only "h2".
     */
    fun requiresHTTP2Connect(): Boolean = this.usesHTTP2Connect() && !this.fallsBackToHTTP1()

    /**
     * The mono fingerprint profile falls back only when http1Fallback is explicitly true. In every
     * other case an explicit value wins. Without one, the code falls back when h2Connect is off
     * and alpn lists "http/1.1". For example, tls=true with alpn=[h2, http/1.1], h2Connect=false
     * and no explicit value gives true.
     */
    fun fallsBackToHTTP1(): Boolean = if (!this.usesHTTP2Connect()) {
        false
    } else if (this.monoHTTP2TLSProfile) {
        this.http1Fallback == true
    } else {
        this.http1Fallback ?: (!this.h2Connect && this.alpnNames("http/1.1"))
    }

    /**
     * 0 means not configured. setWithConfig stores only positive counts here.
     */
    var maxStreams: Int = 0

    /**
     * A configured positive value wins. Otherwise the default depends on h2Connect: maxStreams=0
     * with h2Connect=true gives 3, and with h2Connect=false gives 100.
     */
    fun effectiveMaxStreams(): Int = if (this.maxStreams > 0) {
        this.maxStreams
    } else {
        if (this.h2Connect) 3 else 100
    }

    var flow: String = ""
    var publicKey: String = ""
    var privateKey: String = ""
    /**
     * Normalized entries from the "server-fingerprint" option. setServerFingerprints sets this
     * together with serverFingerprintConfigured.
     */
    var fingerPrints: List<String> = emptyList()
    /**
     * Tracks that the option was given even if every entry was dropped as empty, so toString still
     * writes an empty server-fingerprint="".
     */
    var serverFingerprintConfigured: Boolean = false
    var paddingScheme: List<String> = emptyList()
    var paddingStopCount: Int = 0
    /**
     * Padding entries keyed by the numeric option key. setWithConfig's fallback branch fills this
     * map, "stop" clears it, and completeCheck checks it and copies it into paddingScheme in key
     * order.
     */
    private val paddingSchemeMap: MutableMap<Int, String> = mutableMapOf()
    /**
     * Raw "name=value" strings for pairs that were not accepted. The name keeps the caller's
     * original spelling, and the value is already unquoted. Both writers append these at the end
     * of their output.
     */
    private val carriedOptionList: MutableList<String> = mutableListOf()
    /**
     * Keys in the order they were first recorded, without duplicates. Both setWithConfig and
     * recordOptionsNotHonouredByPolicyType add to this list.
     */
    private val unsupportedOptionKeyList: MutableList<String> = mutableListOf()
    /**
     * Returns a new list, so callers cannot change the recorded keys.
     */
    val unsupportedOptionKeys: List<String>
        get() = unsupportedOptionKeyList.toList()
    var obfs: String = ""
    var obfsPassword: String = ""
    var upMbps: Int = 0
    var downMbps: Int = 0
    var reality: Boolean = false
    var shortId: String = ""
    var serverName: String = ""
    var fingerprint: String = ""
    var inheritedFingerprint: String = ""
    /**
     * An explicit fingerprint always wins over the inherited one, even if the inherited one is
     * non-empty. Only toString writes the explicit field.
     */
    val effectiveFingerprint: String
        get() = if (this.fingerprint.isNotEmpty()) this.fingerprint else this.inheritedFingerprint
    var spiderX: String = ""
    var peerPublicKey: String = ""
    var presharedKey: String = ""
    var selfIP: String = ""
    var selfIPv6: String = ""
    var allowedIPs: List<String> = emptyList()
    var egressInterfaceName: String = ""
    var wgMTU: Int = 0
    var reservedBits: String = ""
    var reservedInMac: Boolean = false
    /**
     * Set from outside the class. It only controls whether policyLineOptionsString writes
     * reserved-in-mac. toString writes the flag whenever reservedInMac is true.
     */
    internal var reservedInMacOnPolicyLine: Boolean = false
    var awgJc: Int = 0
    var awgJmin: Int = 0
    var awgJmax: Int = 0
    var awgS1: Int = 0
    var awgS2: Int = 0
    var awgS3: Int = 0
    var awgS4: Int = 0
    var awgH1: String = ""
    var awgH2: String = ""
    var awgH3: String = ""
    var awgH4: String = ""
    var awgI1: String = ""
    var awgI2: String = ""
    var awgI3: String = ""
    var awgI4: String = ""
    var awgI5: String = ""
    /**
     * True as soon as any one of the sixteen awg fields is set: a count above zero or a non-empty
     * string.
     */
    val hasAmneziaWGParameters: Boolean
        get() = this.awgJc > 0 || this.awgJmin > 0 || this.awgJmax > 0 || this.awgS1 > 0 || this.awgS2 > 0 ||
            this.awgS3 > 0 || this.awgS4 > 0 || this.awgH1.isNotEmpty() || this.awgH2.isNotEmpty()
            || this.awgH3.isNotEmpty() || this.awgH4.isNotEmpty() || this.awgI1.isNotEmpty()
            || this.awgI2.isNotEmpty() || this.awgI3.isNotEmpty() || this.awgI4.isNotEmpty()
            || this.awgI5.isNotEmpty()
    var mux: Boolean = false

    /**
     * Pool multiplexing is refused for XHTTP transports and for the vision flow. recordMuxRefused
     * relies on this check.
     */
    fun connectionPoolMuxAllowed(): Boolean = !this.xhttpEnable && this.flow != "xtls-rprx-vision"

    var masqueToken: String = ""
    var masqueMode: String = ""
    var monoVersion: String = ""
    /**
     * Compares the fingerprint after trimming and ignoring case, so " Mono " counts as the
     * profile. The profile changes how fallsBackToHTTP1 reads an unset http1Fallback.
     */
    val monoHTTP2TLSProfile: Boolean
        get() {
            val fp = this.fingerprint.trim()
            return fp.isNotEmpty() && fp.equals("mono", ignoreCase = true)
        }
    var monoPath: String = ""

    var monoDownloadMode: String = ""
    var monoOperationPaths: String = ""
    var monoIdentityContext: String = ""
    var monoSessionContext: String = ""
    var monoUDPPort: Int = 0
    var monoUDPPortLast: Int = 0
    /**
     * Each nullable mono setting below is written out only when it is non-null. This lets an
     * explicit false or 0 survive a round trip, unlike the plain Int fields.
     */
    var monoASCIIFirstRequest: Boolean? = null
    var monoASCIIAlphabet: String? = null
    var monoASCIIPaddingMin: Int? = null
    var monoASCIIPaddingMax: Int? = null
    var monoUDPHopPorts: List<IntRange>? = null
    var monoUDPHopIntervalMin: Double? = null
    var monoUDPHopIntervalMax: Double? = null
    var monoUDPHopGrace: Double? = null
    var shadowTLSPassword: String = ""
    var shadowTLSSNI: String = ""
    var shadowTLSVersion: Int = 0
    var underlyingProxy: String = ""
    var tailscalePeerRelay: Boolean = false
    var tailscaleDirectQualityGuard: Boolean = false
    var tailscaleAuthKey: String = ""
    var tailscaleControlServer: String = ""
    var tailscaleExitNode: String = ""
    var tailscaleAcceptRoutes: Boolean = false
    var tailscaleHostname: String = ""
    var tailscaleForceDERP: Boolean = false
    var tailscaleExitDNS: String = ""
    /**
     * udpRelayDisabled and udpRelayRequested are both set by the single "udp-relay" key and are
     * always opposites after it. Both stay false if the key never appears.
     */
    var udpRelayDisabled: Boolean = false
    var udpRelayRequested: Boolean = false
    var udpOverTCP: Boolean = false
    var udpOverTCPVersion: Int = 0
    /**
     * Anything other than an explicit 1, including the unset 0, resolves to version 2.
     */
    val effectiveUDPOverTCPVersion: Int
        get() = if (this.udpOverTCPVersion == 1) 1 else 2
    var testURL: String = ""
    var sshCiphers: List<String> = emptyList()
    var sshMACs: List<String> = emptyList()
    var sshKexAlgorithms: List<String> = emptyList()
    var sshCompression: Boolean = false
    var sshKeyboardInteractive: Boolean = false
    var sshBlocking: Boolean = false

    /**
     * Returns the replacement when the condition holds and the receiver otherwise. The call sites
     * pass "<redacted>" as the replacement.
     */
    private fun String.redactedIf(condition: Boolean, value: String): String = if (condition) value else this

    private fun String.pathOrRedacted(redactPath: Boolean): String =
        if (redactPath) KLConfigurationRedaction.redactedPathQuery(this) else this

    /**
     * Host header values stay visible even when redacting. Every other header value becomes
     * "<redacted>", and the name is trimmed and compared ignoring case.
     */
    private fun headerValue(name: String, value: String?, redactHeader: Boolean): String? {
        return if (redactHeader && !name.trim().equals("Host", ignoreCase = true)) "<redacted>" else value
    }

    /**
     * Options with an empty name are dropped. Duplicates are detected on the whole "name=value"
     * string, so the same name with two different values is kept twice.
     */
    private fun carryOption(name: String, value: String) {
        if (name.isEmpty()) return
        val option = name + "=" + value
        if (!this.carriedOptionList.contains(option)) this.carriedOptionList.add(option)
    }

    val carriedOptions: List<String>
        get() = carriedOptionList.toList()

    private fun carriedOptionString(option: String, redact: Boolean): String {
        return if (redact) redactedCarriedOption(option) else option
    }

    /**
     * Only the listed words, case-insensitive, and "1" count as true. Anything else, including an
     * empty string, reads as false.
     */
    private fun String.configBool(): Boolean {
        return this.equals("true", ignoreCase = true)
            || this.equals("yes", ignoreCase = true)
            || this.equals("on", ignoreCase = true)
            || this == "1"
    }

    /**
     * Counterpart of configBool. A value that matches neither function is neither true nor false;
     * http1-fallback treats such a value as invalid.
     */
    private fun String.configBoolFalse(): Boolean {
        return this.equals("false", ignoreCase = true)
            || this.equals("no", ignoreCase = true)
            || this.equals("off", ignoreCase = true)
            || this == "0"
    }

    private fun String.quoteValue(): String = kLPolicyQuotedValue(this)

    /**
     * Empty keys are ignored, and a key already in the list is not added again, so the first-seen
     * order is kept.
     */
    fun recordUnsupportedOptionKey(key: String) {
        if (key.isEmpty()) {
            return
        }
        if (!unsupportedOptionKeyList.contains(key)) {
            unsupportedOptionKeyList.add(key)
        }
    }

    /**
     * Run from completeCheck, after every option has been read, because both mux and the
     * transport/flow fields must be final before the check.
     */
    fun recordMuxRefused() {
        if (this.mux && !this.connectionPoolMuxAllowed()) {
            recordUnsupportedOptionKey("mux")
        }
    }

    /**
     * Must run after the options are fully parsed, because each check reads several fields
     * together. HTTP and HTTPS policies check their HTTP/2-only options against usesHTTP2Connect.
     * Every other type flags max-streams and http1-fallback whenever they are set. The transport,
     * obfs, version and certificate checks below apply to all types.
     */
    fun recordOptionsNotHonouredByPolicyType(type: KLPolicyType) {
        if (type == KLPolicyType.HTTP || type == KLPolicyType.HTTPS) {
            val http2 = this.usesHTTP2Connect()
            // The mono fingerprint profile only applies to HTTP/2 CONNECT, so it is flagged when
            // HTTP/2 is not used.
            if (this.monoHTTP2TLSProfile && !http2) {
                this.recordUnsupportedOptionKey("fingerprint")
            }
            if (!this.tls && this.alpn.isNotEmpty()) {
                this.recordUnsupportedOptionKey("alpn")
            }
            if (this.maxStreams > 0 && !http2) {
                this.recordUnsupportedOptionKey("max-streams")
            }
            if (this.http1Fallback != null && !http2) {
                this.recordUnsupportedOptionKey("http1-fallback")
            }
            // When HTTP/2 CONNECT is used, mux is reported as not honoured for HTTP and HTTPS
            // policies.
            if (this.mux && http2) {
                this.recordUnsupportedOptionKey("mux")
            }
            // udpRelayRequested is true only after an explicit truthy udp-relay. HTTP and HTTPS
            // policies always report it.
            if (this.udpRelayRequested) {
                this.recordUnsupportedOptionKey("udp-relay")
            }
        } else {
            if (this.maxStreams > 0) this.recordUnsupportedOptionKey("max-streams")
            if (this.http1Fallback != null) this.recordUnsupportedOptionKey("http1-fallback")
        }
        // Flags alpn only for plain VLESS over XTLS without the vision flow, with no gRPC, XHTTP
        // or Reality transport in use.
        if (
            type == KLPolicyType.VLESS
            && this.xtls
            && this.flow != "xtls-rprx-vision"
            && this.alpn.isNotEmpty()
            && !this.grpcEnable
            && !this.xhttpEnable
            && !this.reality
        ) {
            this.recordUnsupportedOptionKey("alpn")
        }
        // Trojan, VMess and VLESS accept all four transports. SS and SSR are additionally spared
        // the ws flag, but not the grpc, xhttp or reality flags.
        val acceptsWebSocketTransport = type == KLPolicyType.Trojan
            || type == KLPolicyType.VMess
            || type == KLPolicyType.VLESS
        if (this.wsEnable && !acceptsWebSocketTransport && type != KLPolicyType.SS && type != KLPolicyType.SSR) {
            this.recordUnsupportedOptionKey("ws")
        }
        if (this.grpcEnable && !acceptsWebSocketTransport) {
            this.recordUnsupportedOptionKey("grpc")
        }
        if (this.xhttpEnable && !acceptsWebSocketTransport) {
            this.recordUnsupportedOptionKey("xhttp")
        }
        if (this.reality && !acceptsWebSocketTransport) {
            this.recordUnsupportedOptionKey("reality")
        }
        // Hysteria2 accepts obfs only as "salamander" (ignoring case) with a non-empty password.
        // Any other obfs value, or salamander without a password, is flagged.
        if (
            type == KLPolicyType.Hysteria2
            && this.obfs.isNotEmpty()
            && (!this.obfs.equals("salamander", ignoreCase = true) || this.obfsPassword.isEmpty())
        ) {
            this.recordUnsupportedOptionKey("obfs")
        }
        // For ShadowTLS, the version key is stored in monoVersion, and only "3" or an empty value
        // passes.
        if (type == KLPolicyType.ShadowTLS && this.monoVersion.isNotEmpty() && this.monoVersion != "3") {
            this.recordUnsupportedOptionKey("version")
        }
        // A blank fingerprint is ignored. A non-blank one is accepted only by MASQUE, Hysteria2
        // and TUIC; every other type records it.
        if (this.certFingerprint.isNotBlank()) {
            when (type) {
                KLPolicyType.MASQUE, KLPolicyType.Hysteria2, KLPolicyType.TUIC -> {}
                else -> this.recordUnsupportedOptionKey("cert-fingerprint-sha256")
            }
        }
    }

    /**
     * A pair with no '=' or an empty value comes back unchanged. Otherwise the text before the
     * first '=' is checked with KLLogManager.optionKeyNamesCredential, and on a match the value is
     * replaced, so "k=v" becomes "k=<redacted>".
     */
    private fun redactedCarriedOption(option: String): String {
        val separator = option.indexOf('=')
        if (separator < 0 || separator + 1 == option.length) {
            return option
        }
        val key = option.substring(0, separator)
        return if (KLLogManager.optionKeyNamesCredential(key)) {
            option.substring(0, separator + 1) + "<redacted>"
        } else {
            option
        }
    }

    /**
     * Collects the raw secret strings that the writers hide when redacting: non-empty credential
     * fields, every non-Host header value from both header maps, and the value of each carried
     * option that redactedCarriedOption would mask. The list can contain duplicates.
     */
    fun redactedValues(): List<String> {
        val values = listOf(privateKey, presharedKey, obfsPassword, masqueToken, tailscaleAuthKey, shadowTLSPassword)
            .filter { it.isNotEmpty() }
            .toMutableList()
        for (headers in listOf(wsHeader, xhttpHeader)) {
            for ((key, value) in headers) {
                if (!key.trim().equals("Host", ignoreCase = true) && value.isNotEmpty()) {
                    values.add(value)
                }
            }
        }
        for (option in carriedOptions) {
            if (redactedCarriedOption(option) != option) {
                // The same value that redactedCarriedOption replaces: everything after the first
                // '='.
                values.add(option.substring(option.indexOf('=') + 1))
            }
        }
        return values
    }

    /**
     * Accepts both '|' and ',' as separators, so "a|b, c" gives [a, b, c]; blank entries are
     * dropped.
     */
    private fun String.splitOptionList(): List<String> {
        return this.split("|", ",").map { it.trim() }.filter { it.isNotEmpty() }
    }

    /**
     * Whole numbers print without a decimal part, so 2.0 gives "2" and 1.5 gives "1.5". The 1e15
     * bound keeps toLong well within Long range. Infinity fails that bound and NaN fails the floor
     * comparison, so both fall through to Double.toString.
     */
    private fun formatSeconds(seconds: Double): String {
        if (seconds == floor(seconds) && abs(seconds) < 1e15) {
            return seconds.toLong().toString()
        }
        return seconds.toString()
    }

    /**
     * Only schemes containing '+' are checked. Each '+'-separated part must be "c" or contain
     * exactly one '-'. For example, "100-200+c" passes, while "100+c" and "1-2-3+c" fail. A scheme
     * without '+' always passes.
     */
    private fun validPaddingScheme(scheme: String): Boolean {
        if (scheme.contains("+")) {
            for (part in scheme.split("+")) {
                if (part != "c" && (!part.contains("-") || part.split("-").size != 2)) {
                    return false
                }
            }
        }
        return true
    }

    /**
     * Call once, after the last setWithConfig. With stop=N there must be exactly N entries, keyed
     * 0 through N-1. For example, stop=2 with keys 0 and 1 passes, but keys 0 and 2 fail at the
     * missing 1. On success paddingScheme is replaced in key order. Without a stop count the check
     * always passes.
     */
    fun completeCheck(): Boolean {
        recordMuxRefused()
        return if(paddingStopCount > 0){
            // A size mismatch rules out both too few entries and extra keys at N or above before
            // the index walk.
            if(paddingStopCount != paddingSchemeMap.size) return false
            val schemes =  mutableListOf<String>()
            for(i in 0 until paddingStopCount){
                val scheme = paddingSchemeMap[i]
                if(scheme == null) return false
                if (!validPaddingScheme(scheme)) return false
                schemes.add(scheme)
            }
            paddingScheme = schemes
            true
        } else true
    }

    /**
     * Builds the ALPN list to offer. A strict HTTP/2 setup gives only "h2". h2Connect with
     * fallback gives h2 then http/1.1. Otherwise the configured names are lowercased and
     * deduplicated in order, and "http/1.1" is added. For example, tls=false with alpn=["H2"]
     * gives [h2, http/1.1].
     */
    fun http2ConnectALPN(): List<String> {
        if (requiresHTTP2Connect()) {
            return listOf("h2")
        }
        // Reaching this point with h2Connect set means fallsBackToHTTP1 is true, so HTTP/1.1 is
        // offered after h2.
        if (this.h2Connect) {
            return listOf("h2", "http/1.1")
        }
        val protocols = LinkedHashSet<String>()
        for (name in this.alpn) {
            val lower = name.lowercase()
            if (lower.isNotEmpty()) {
                protocols.add(lower)
            }
        }
        // An alpn list that is empty or contains only empty names gets the same default pair as
        // h2Connect.
        if (protocols.isEmpty()) {
            return listOf("h2", "http/1.1")
        }
        protocols.add("http/1.1")
        return protocols.toList()
    }

    /**
     * Gives "" when no stop count is set. Otherwise it builds newline-separated lines with '+'
     * turned into ','. For example, stop=2 with [100-200+c, 300-400] gives
     * "stop=2\n0=100-200,c\n1=300-400".
     */
    fun paddingSchemeString(): String {
        if(paddingStopCount <= 0) return ""
        val lines = mutableListOf<String>()
        lines.add("stop=$paddingStopCount")
        for ((i,scheme) in paddingScheme.withIndex()){
            lines.add("$i=${scheme.replace("+",",")}")
        }
        return lines.joinToString("\n")
    }

    /**
     * A shorter form of the options, holding only interface, UDP relay, proxy, test URL,
     * reserved-in-mac and the carried options. Each piece starts with ", ", so an empty result
     * means nothing is set. redact only affects carried options whose key names a credential.
     */
    fun policyLineOptionsString(redact: Boolean = false): String {
        var s = if (this.egressInterfaceName.isNotEmpty()) ", interface=" + this.egressInterfaceName else ""
        if (this.allowOtherInterface) {
            s += ", allow-other-interface=true"
        }
        if (this.udpRelayDisabled) {
            s += ", udp-relay=false"
        }
        if (this.underlyingProxy.isNotEmpty()) {
            s += ", underlying-proxy=" + kLPolicyQuotedName(this.underlyingProxy)
        }
        if (this.testURL.isNotEmpty()) {
            s += ", test-url=" + kLPolicyQuotedValue(this.testURL)
        }
        if (this.reservedInMacOnPolicyLine && this.reservedInMac) {
            s += ", reserved-in-mac=true"
        }
        for (option in this.carriedOptions) {
            s += ", " + kLPolicyQuotedField(carriedOptionString(option, redact))
        }
        return s
    }

    /**
     * Writes headers as "name:value" joined by '|', the same layout the ws-headers parser reads,
     * quoted as one value. With redact, non-Host values become "<redacted>". An empty map gives
     * "".
     */
    fun webSocketHeaderString(redact: Boolean = false): String {
        val entries = ArrayList<String>()
        for (key in this.wsHeader.keys) {
            entries.add(key + ":" + headerValue(key, this.wsHeader[key], redact))
        }
        if (entries.isNotEmpty()) {
            return ", ws-headers=" + kLPolicyQuotedValue(entries.joinToString("|"))
        }
        return ""
    }

    /**
     * Same layout and redaction as webSocketHeaderString, applied to the XHTTP header map.
     */
    fun xhttpHeaderString(redact: Boolean = false): String {
        val entries = ArrayList<String>()
        for (key in this.xhttpHeader.keys) {
            entries.add(key + ":" + headerValue(key, this.xhttpHeader[key], redact))
        }
        if (entries.isNotEmpty()) {
            return ", xhttp-headers=" + kLPolicyQuotedValue(entries.joinToString("|"))
        }
        return ""
    }

    /**
     * Returns null unless XHTTP is enabled. The xmux limits and download target are set after
     * creation, and the whole-second lifetime is converted to Double.
     */
    fun xhttpConfiguration(): KLXHTTPConfig? {
        if (!this.xhttpEnable) {
            return null
        }
        val config = KLXHTTPConfig.create(
            this.xhttpPath,
            this.xhttpHost,
            KLXHTTPConfig.modeFromString(this.xhttpMode),
            this.xhttpHeader,
            this.xhttpMaxPostBytes,
            this.xhttpMinPostIntervalMs,
            this.xhttpPadding
        )
        config.xmuxMaxConcurrency = this.xhttpXmuxMaxConcurrency
        config.xmuxMaxConnections = this.xhttpXmuxMaxConnections
        config.xmuxMaxReuseTimes = this.xhttpXmuxMaxReuseTimes
        config.xmuxMaxLifetimeSeconds = this.xhttpXmuxMaxLifetimeSeconds.toDouble()
        config.downloadHost = this.xhttpDownloadServer
        config.downloadPort = this.xhttpDownloadPort
        return config
    }

    /**
     * Rebuilds the option text in a fixed order, each piece starting with ", ". redact only
     * removes "tls=true". redactConfig masks secrets, paths, non-Host header values and
     * credential-named carried options. Kotlin resolves a bare toString() call to the inherited
     * Any.toString, so at least one argument must be passed to reach this method.
     */
    fun toString(redact: Boolean = false, redactConfig: Boolean = false): String {
        var s = ""

        if (this.fastOpen) {
            s += ", tfo=true"
        }
        if (this.tls && !redact) {
            s += ", tls=true"
        }
        if (this.sni.isNotEmpty()) {
            s +=", sni=${this.sni.quoteValue()}"
        }
        if (this.alpn.isNotEmpty()) {
            s += ", alpn=${this.alpn.joinToString("|")}"
        }
        if (this.skipVerify) {
            s += ", skip-cert-verify=true"
        }
        if (this.certFingerprint.isNotEmpty()) {
            s += ", cert-fingerprint-sha256=${this.certFingerprint}"
        }
        if (this.wsEnable) {
            s += ", ws=true"
        }
        if (this.wsPath.isNotEmpty()) {
            s += ", ws-path=${this.wsPath.pathOrRedacted(redactConfig).quoteValue()}"
        }
        s += webSocketHeaderString(redactConfig)
        if (!this.wsMux) {
            s += ", ws-mux=false"
        }
        if (this.grpcEnable) {
            s += ", grpc=true"
        }
        if (this.grpcServiceName.isNotEmpty()) {
            s += ", grpc-service-name=${this.grpcServiceName.quoteValue()}"
        }
        if (this.grpcMultiMode) {
            s += ", grpc-multi-mode=true"
        }
        if (this.xhttpEnable) {
            s += ", xhttp=true"
        }
        if (this.xhttpPath.isNotEmpty()) {
            s += ", xhttp-path=${this.xhttpPath.pathOrRedacted(redactConfig).quoteValue()}"
        }
        if (this.xhttpHost.isNotEmpty()) {
            s += ", xhttp-host=${this.xhttpHost.quoteValue()}"
        }
        if (this.xhttpMode.isNotEmpty()) {
            s += ", xhttp-mode=" + this.xhttpMode
        }
        s += xhttpHeaderString(redactConfig)
        if (this.xhttpMaxPostBytes > 0) {
            s += ", xhttp-max-post-bytes=${this.xhttpMaxPostBytes}"
        }
        if (this.xhttpMinPostIntervalMs > 0) {
            s += ", xhttp-min-post-interval=${this.xhttpMinPostIntervalMs}"
        }
        if (this.xhttpPadding.isNotEmpty()) {
            s += ", xhttp-padding=${this.xhttpPadding.quoteValue()}"
        }
        if (this.xhttpXmuxMaxConcurrency > 0) {
            s += ", xhttp-xmux-max-concurrency=${this.xhttpXmuxMaxConcurrency}"
        }
        if (this.xhttpXmuxMaxConnections > 0) {
            s += ", xhttp-xmux-max-connections=${this.xhttpXmuxMaxConnections}"
        }
        if (this.xhttpXmuxMaxReuseTimes > 0) {
            s += ", xhttp-xmux-max-reuse-times=${this.xhttpXmuxMaxReuseTimes}"
        }
        if (this.xhttpXmuxMaxLifetimeSeconds > 0) {
            s += ", xhttp-xmux-max-lifetime=${this.xhttpXmuxMaxLifetimeSeconds}"
        }
        if (this.xhttpDownloadServer.isNotEmpty()) {
            s += ", xhttp-download-server=${this.xhttpDownloadServer}"
        }
        if (this.xhttpDownloadPort > 0) {
            s += ", xhttp-download-port=${this.xhttpDownloadPort}"
        }
        if (this.xtls) {
            s += ", xtls=true"
        }
        if (this.flow.isNotEmpty()) {
            s += ", flow=${this.flow}"
        }
        if (this.ech) {
            s += ", ech=true"
        }
        if (this.echConfig.isNotEmpty()) {
            s += ", ech-config-list=${this.echConfig.quoteValue()}"
        }
        if (this.echPublicName.isNotEmpty()) {
            s += ", ech-public-name=${this.echPublicName}"
        }
        if (this.publicKey.isNotEmpty()) {
            s += ", public-key=${this.publicKey}"
        }
        if (this.privateKey.isNotEmpty()) {
            s += ", private-key=${this.privateKey.redactedIf(redactConfig, "<redacted>")}"
        }
        // An empty list is still written as server-fingerprint="" when it was explicitly
        // configured, so the option survives a round trip.
        if (this.fingerPrints.isNotEmpty() || this.serverFingerprintConfigured) {
            val targetFingerPrints = this.fingerPrints.joinToString(", ")
            s += ", server-fingerprint=\"" + targetFingerPrints + "\""
        }
        if (this.idleTimeout > 0 ) {
            s += ", idle-timeout=" + this.idleTimeout.toString()
        }
        // The padding scheme is written as "stop" followed by numbered entries, the key layout
        // setWithConfig reads back. paddingScheme is only filled after a successful completeCheck.
        if(this.paddingStopCount > 0){
            s+=", stop=" + this.paddingStopCount.toString();
            for((i, scheme) in this.paddingScheme.withIndex()){
                s+=", " + i.toString() + "=" +  scheme.quoteValue()
            }
        }
        if (this.obfs.isNotEmpty()) {
            s += ", obfs=${this.obfs}"
        }
        if (this.obfsPassword.isNotEmpty()) {
            s += ", obfs-password=${if (redactConfig) "<redacted>" else this.obfsPassword.quoteValue()}"
        }
        if (this.upMbps > 0) {
            s += ", up=${this.upMbps}"
        }
        if (this.downMbps > 0) {
            s += ", down=${this.downMbps}"
        }
        if (this.reality) {
            s += ", reality=true"
        }
        if (this.shortId.isNotEmpty()) {
            s += ", short-id=${this.shortId.quoteValue()}"
        }
        if (this.serverName.isNotEmpty()) {
            s += ", server-name=${this.serverName.quoteValue()}"
        }
        if (this.fingerprint.isNotEmpty()) {
            s += ", fingerprint=${this.fingerprint}"
        }
        if (this.spiderX.isNotEmpty()) {
            s += ", spiderx=${this.spiderX.quoteValue()}"
        }
        if (this.peerPublicKey.isNotEmpty()) {
            s += ", peer-public-key=${this.peerPublicKey}"
        }
        if (this.presharedKey.isNotEmpty()) {
            s += ", preshared-key=${this.presharedKey.redactedIf(redactConfig, "<redacted>")}"
        }
        if (this.selfIP.isNotEmpty()) {
            s += ", self-ip=${this.selfIP}"
        }
        if (this.selfIPv6.isNotEmpty()) {
            s += ", self-ip-v6=${this.selfIPv6}"
        }
        if (this.allowedIPs.isNotEmpty()) {
            s += ", allowed-ips=\"" + this.allowedIPs.joinToString(", ") + "\""
        }
        if (this.egressInterfaceName.isNotEmpty()) {
            s += ", interface=${this.egressInterfaceName}"
        }
        if (this.allowOtherInterface) {
            s += ", allow-other-interface=true"
        }
        if (this.keepalive > 0 ) {
            s += ", keepalive=" + this.keepalive.toString()
        }
        if (this.keepaliveCount > 0 ) {
            s += ", keepalive-count=" + this.keepaliveCount.toString()
        }
        if (this.wgMTU > 0 ) {
            s += ", wg-mtu=" + this.wgMTU.toString()
        }
        if (this.reservedBits.isNotEmpty()) {
            s += ", reserved=${this.reservedBits.quoteValue()}"
        }
        if (this.reservedInMac) {
            s += ", reserved-in-mac=true"
        }
        if (this.awgJc > 0) {
            s += ", jc=${this.awgJc}"
        }
        if (this.awgJmin > 0) {
            s += ", jmin=${this.awgJmin}"
        }
        if (this.awgJmax > 0) {
            s += ", jmax=${this.awgJmax}"
        }
        if (this.awgS1 > 0) {
            s += ", s1=${this.awgS1}"
        }
        if (this.awgS2 > 0) {
            s += ", s2=${this.awgS2}"
        }
        if (this.awgS3 > 0) {
            s += ", s3=${this.awgS3}"
        }
        if (this.awgS4 > 0) {
            s += ", s4=${this.awgS4}"
        }
        if (this.awgH1.isNotEmpty()) {
            s += ", h1=${this.awgH1.quoteValue()}"
        }
        if (this.awgH2.isNotEmpty()) {
            s += ", h2=${this.awgH2.quoteValue()}"
        }
        if (this.awgH3.isNotEmpty()) {
            s += ", h3=${this.awgH3.quoteValue()}"
        }
        if (this.awgH4.isNotEmpty()) {
            s += ", h4=${this.awgH4.quoteValue()}"
        }
        if (this.awgI1.isNotEmpty()) {
            s += ", i1=${this.awgI1.quoteValue()}"
        }
        if (this.awgI2.isNotEmpty()) {
            s += ", i2=${this.awgI2.quoteValue()}"
        }
        if (this.awgI3.isNotEmpty()) {
            s += ", i3=${this.awgI3.quoteValue()}"
        }
        if (this.awgI4.isNotEmpty()) {
            s += ", i4=${this.awgI4.quoteValue()}"
        }
        if (this.awgI5.isNotEmpty()) {
            s += ", i5=${this.awgI5.quoteValue()}"
        }
        if (this.mux) {
            s += ", mux=true"
        }
        if (this.maxStreams > 0) {
            s += ", max-streams=${this.maxStreams}"
        }
        if (this.http1Fallback != null) {
            s += ", http1-fallback=${this.http1Fallback}"
        }
        if (this.masqueToken.isNotEmpty()) {
            s += ", token=${if (redactConfig) "<redacted>" else this.masqueToken.quoteValue()}"
        }
        if (this.monoVersion.isNotEmpty()) {
            s += ", version=" + this.monoVersion
        }
        if (this.monoPath.isNotEmpty()) {
            s += ", path=" + this.monoPath.pathOrRedacted(redactConfig).quoteValue()
        }
        if (this.monoDownloadMode.isNotEmpty()) {
            s += ", download-mode=${this.monoDownloadMode}"
        }
        if (this.monoOperationPaths.isNotEmpty()) {
            s += ", op-paths=" + this.monoOperationPaths.quoteValue()
        }
        if (this.monoIdentityContext.isNotEmpty()) {
            s += ", identity-context=\"${this.monoIdentityContext}\""
        }
        if (this.monoSessionContext.isNotEmpty()) {
            s += ", session-context=\"${this.monoSessionContext}\""
        }
        if (this.monoUDPPort > 0) {
            // A range is written only when the last port is above the first. Otherwise only the
            // first port appears, so a last value at or below the first is dropped.
            if(this.monoUDPPortLast > this.monoUDPPort) s += ", udp-port=${this.monoUDPPort}-${this.monoUDPPortLast}"
            else s += ", udp-port=${this.monoUDPPort}"
        }
        this.monoASCIIFirstRequest?.let {
            s += ", ascii-first-request=$it"
        }
        this.monoASCIIAlphabet?.let {
            s += ", ascii-alphabet=${KLMonoLiteAdapterFactory.configValueForASCIIAlphabet(it)}"
        }
        this.monoASCIIPaddingMin?.let {
            s += ", ascii-padding-min=$it"
        }
        this.monoASCIIPaddingMax?.let {
            s += ", ascii-padding-max=$it"
        }

        this.monoUDPHopPorts?.let { ports ->
            if (ports.isNotEmpty()) {
                s += ", udp-hop-ports=${KLSS2022UDPHopping.stringFromPorts(ports)}"
            }
        }

        // Written only when both bounds are present. Equal bounds collapse to one value, so 5.0 to
        // 5.0 gives "udp-hop-interval=5" and 1.0 to 2.5 gives "1-2.5".
        if (this.monoUDPHopIntervalMin != null && this.monoUDPHopIntervalMax != null) {
            val min = this.monoUDPHopIntervalMin!!
            val max = this.monoUDPHopIntervalMax!!
            s += if (min == max)
                ", udp-hop-interval=${formatSeconds(min)}"
            else
                ", udp-hop-interval=${formatSeconds(min)}-${formatSeconds(max)}"
        }
        this.monoUDPHopGrace?.let {
            s += ", udp-hop-grace=${formatSeconds(it)}"
        }
        if (this.masqueMode.isNotEmpty()) {
            s += ", mode=" + this.masqueMode
        }
        if (this.udpRelayDisabled) {
            s += ", udp-relay=false"
        }
        if (this.udpOverTCP) {
            s += ", udp-over-tcp=true"
        }
        if (this.udpOverTCPVersion > 0) {
            s += ", udp-over-tcp-version=${this.udpOverTCPVersion}"
        }
        if (this.shadowTLSPassword.isNotEmpty()) {
            s += ", shadow-tls-password=${if (redactConfig) "<redacted>" else this.shadowTLSPassword.quoteValue()}"
        }
        if (this.shadowTLSSNI.isNotEmpty()) {
            s += ", shadow-tls-sni=${this.shadowTLSSNI.quoteValue()}"
        }
        if (this.shadowTLSVersion != 0) {
            s += ", shadow-tls-version=${this.shadowTLSVersion}"
        }
        if (this.underlyingProxy.isNotEmpty()) {
            s += ", underlying-proxy=${kLPolicyQuotedName(this.underlyingProxy)}"
        }
        if (this.testURL.isNotEmpty()) {
            s += ", test-url=${this.testURL.quoteValue()}"
        }
        if (this.tailscaleAuthKey.isNotEmpty()) {
            s += ", auth-key=${this.tailscaleAuthKey.redactedIf(redactConfig, "<redacted>")}"
        }
        if (this.tailscaleControlServer.isNotEmpty()) {
            s += ", control-server=${this.tailscaleControlServer}"
        }
        if (this.tailscaleExitNode.isNotEmpty()) {
            s += ", exit-node=${this.tailscaleExitNode}"
        }
        if (this.tailscaleAcceptRoutes) {
            s += ", accept-routes=true"
        }
        if (this.tailscaleHostname.isNotEmpty()) {
            s += ", hostname=${this.tailscaleHostname}"
        }
        if (this.tailscaleForceDERP) {
            s += ", force-derp=true"
        }
        if (this.tailscaleExitDNS.isNotEmpty()) {
            s += ", exit-dns=${this.tailscaleExitDNS}"
        }
        if (this.sshCiphers.isNotEmpty()) {
            s += ", ssh-ciphers=" + this.sshCiphers.joinToString("|")
        }
        if (this.sshMACs.isNotEmpty()) {
            s += ", ssh-macs=" + this.sshMACs.joinToString("|")
        }
        if (this.sshKexAlgorithms.isNotEmpty()) {
            s += ", ssh-kex=" + this.sshKexAlgorithms.joinToString("|")
        }
        if (this.sshCompression) {
            s += ", ssh-compression=true"
        }
        if (this.sshKeyboardInteractive) {
            s += ", ssh-keyboard-interactive=true"
        }
        if (this.sshBlocking) {
            s += ", ssh-blocking=true"
        }
        // Carried options go last, in the order they were accepted, and are masked with
        // redactConfig rather than redact.
        for (option in this.carriedOptions) {
            s += ", " + kLPolicyQuotedField(carriedOptionString(option, redactConfig))
        }
        return s
    }

    /**
     * Marks the option as configured even for an empty list, which makes toString write it.
     */
    fun setServerFingerprints(entries: List<String>) {
        this.serverFingerprintConfigured = true
        this.fingerPrints = entries
    }

    /**
     * Accepts only a two-element [key, value] pair and ignores any other size. The value is
     * unquoted first. The key is lowercased with the default locale and passed through
     * KLPolicyOptionAliases, and an unmapped key is used as it is. Numeric padding keys are only
     * accepted after "stop" has been read.
     */
    fun setWithConfig(config: List<String>) {
        if (config.size != 2) {
            return
        }
        val value = unquotedConfigValue(config[1])
        val optionName = KLPolicyOptionAliases.getOrElse(config[0].lowercase(Locale.getDefault())) {
            config[0].lowercase(Locale.getDefault())
        }
        when (optionName) {
            "alpn" -> this.alpn = value.split("|", ",").map { it.trim() }.filter { it.isNotEmpty() }
            "sni" -> this.sni = value
            "skip-cert-verify" -> this.skipVerify = value.configBool()
            "cert-fp", "cert-fingerprint-sha256" -> this.certFingerprint = value
            "tls" -> this.tls = value.configBool()
            "tfo" -> this.fastOpen = value.configBool()
            "ws" -> this.wsEnable = value.configBool()
            "ws-path" -> {
                // Adds a leading slash when it is missing, so "ws" becomes "/ws". An empty path is
                // left empty.
                this.wsPath = if (value.isEmpty() || value.startsWith("/")) value else "/$value"
            }
            "ws-headers" -> {
                // Each '|'-separated item is split at its first ':' only, so "X-A:b:c" maps X-A to
                // "b:c". Items without ':' are dropped, a later duplicate name overwrites an
                // earlier one, and names are not trimmed.
                val map = mutableMapOf<String, String>()
                val headerKVList = value.split("|")
                for (item in headerKVList) {
                    val kv = item.split(":", limit = 2)
                    if (kv.size == 2) {
                        map[kv[0]] = kv[1]
                    }
                }
                this.wsHeader = map
            }
            "xhttp", "splithttp" -> this.xhttpEnable = value.configBool()
            "xhttp-path" -> this.xhttpPath = value
            "xhttp-host" -> this.xhttpHost = value
            "xhttp-mode" -> this.xhttpMode = value.lowercase(Locale.getDefault())
            "xhttp-headers" -> {
                val map = mutableMapOf<String, String>()
                val headerKVList = value.split("|")
                for (item in headerKVList) {
                    val kv = item.split(":", limit = 2)
                    if (kv.size == 2) {
                        map[kv[0]] = kv[1]
                    }
                }
                this.xhttpHeader = map
            }
            "xhttp-max-post-bytes", "max-each-post-bytes", "xhttp-max-each-post-bytes" -> {
                // A non-numeric value becomes 0, and a negative value is clamped to 0. The xmux
                // limits below follow the same rule.
                this.xhttpMaxPostBytes = max(value.toIntOrNull() ?: 0, 0)
            }
            "xhttp-min-post-interval", "xhttp-min-post-interval-ms", "min-post-interval-ms" -> {
                this.xhttpMinPostIntervalMs = max(value.toIntOrNull() ?: 0, 0)
            }
            "xhttp-padding" -> {
                this.xhttpPadding = value
            }
            "xhttp-xmux-max-concurrency" -> {
                this.xhttpXmuxMaxConcurrency = max(value.toIntOrNull() ?: 0, 0)
            }
            "xhttp-xmux-max-connections" -> {
                this.xhttpXmuxMaxConnections = max(value.toIntOrNull() ?: 0, 0)
            }
            "xhttp-xmux-max-reuse-times" -> {
                this.xhttpXmuxMaxReuseTimes = max(value.toIntOrNull() ?: 0, 0)
            }
            "xhttp-xmux-max-lifetime" -> {
                this.xhttpXmuxMaxLifetimeSeconds = max(value.toIntOrNull() ?: 0, 0)
            }
            "xhttp-download-server", "download-server" -> {
                this.xhttpDownloadServer = value
            }
            "xhttp-download-port", "download-port" -> {
                // Not clamped, so a negative port is stored, but toString writes only ports above
                // zero.
                this.xhttpDownloadPort = value.toIntOrNull() ?: 0
            }
            "grpc" -> this.grpcEnable = value.configBool()
            "grpc-service-name" -> this.grpcServiceName = value
            "grpc-multi-mode" -> this.grpcMultiMode = value.configBool()
            "ws-mux" -> this.wsMux = value.configBool()
            "xtls" -> this.xtls = value.configBool()
            "ech" -> this.ech = value.configBool()
            "ech-config", "ech-config-list" -> {
                this.echConfig = value
                // Giving an ECH config list also turns ECH on, whatever order the "ech" key
                // appears in.
                this.ech = true
            }
            "ech-public-name" -> this.echPublicName = value
            "flow" -> this.flow = kLPolicyNormalizedFlow(value)
            "reality" -> this.reality = value.configBool()
            "public-key" -> this.publicKey = value
            "private-key" -> this.privateKey = value
            "short-id" -> this.shortId = value
            "server-name" -> this.serverName = value
            "fingerprint", "client-fingerprint" -> this.fingerprint = value
            "spiderx" -> this.spiderX = value
            "obfs" -> this.obfs = value
            "obfs-password" -> this.obfsPassword = value
            "server-fingerprint" -> this.setServerFingerprints(
                value.split(",").map { KLSSHHostKeyPin.normalizedEntry(it) }.filter { it.isNotEmpty() }
            )
            "idle-timeout" -> this.idleTimeout = value.toIntOrNull() ?: 0
            "stop" -> {
                // Resets any numbered entries already collected. This is why "stop" must come
                // before its numbered entries, or they are lost or recorded as unsupported.
                this.paddingStopCount = value.toIntOrNull() ?: 0;
                this.paddingSchemeMap.clear();
            }
            "token", "masque-token" -> this.masqueToken = value
            "mode", "masque-mode" -> this.masqueMode = value.lowercase()
            "version" -> this.monoVersion = value
            "up" -> this.upMbps = value.toIntOrNull() ?: 0
            "down" -> this.downMbps = value.toIntOrNull() ?: 0
            "peer-public-key" -> this.peerPublicKey = value
            "preshared-key" -> this.presharedKey = value
            "self-ip" -> this.selfIP = value
            "self-ip-v6" -> this.selfIPv6 = value
            "allowed-ips" -> this.allowedIPs = value.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            "interface" -> this.egressInterfaceName = value
            "allow-other-interface" -> this.allowOtherInterface = value.configBool()
            "wg-mtu" -> this.wgMTU = value.toIntOrNull() ?: 0
            "keepalive" -> this.keepalive = value.toIntOrNull() ?: 0
            "keepalive-count" -> this.keepaliveCount = value.toIntOrNull() ?: 0
            "reserved" -> this.reservedBits = value
            "reserved-in-mac" -> this.reservedInMac = value.configBool()
            "jc" -> this.awgJc = value.toIntOrNull() ?: 0
            "jmin" -> this.awgJmin = value.toIntOrNull() ?: 0
            "jmax" -> this.awgJmax = value.toIntOrNull() ?: 0
            "s1" -> this.awgS1 = value.toIntOrNull() ?: 0
            "s2" -> this.awgS2 = value.toIntOrNull() ?: 0
            "s3" -> this.awgS3 = value.toIntOrNull() ?: 0
            "s4" -> this.awgS4 = value.toIntOrNull() ?: 0
            "h1" -> this.awgH1 = value
            "h2" -> this.awgH2 = value
            "h3" -> this.awgH3 = value
            "h4" -> this.awgH4 = value
            "i1" -> this.awgI1 = value
            "i2" -> this.awgI2 = value
            "i3" -> this.awgI3 = value
            "i4" -> this.awgI4 = value
            "i5" -> this.awgI5 = value
            "http1-fallback" -> {
                // Tri-state parse. A value that is neither true nor false leaves the field null,
                // records the key and carries the original pair, so toString still writes it back
                // through the carried options.
                val normalized = value.trim()
                this.http1Fallback = when {
                    normalized.configBool() -> true
                    normalized.configBoolFalse() -> false
                    else -> {
                        recordUnsupportedOptionKey("http1-fallback")
                        carryOption(config[0], value)
                        null
                    }
                }
            }
            "multiplex" -> this.mux = value.configBool()
            "reuse" -> this.mux = value.configBool()
            "max-streams" -> {
                // A count of zero, a negative count or a non-number stores 0. The key is recorded
                // and the original pair carried, so "max-streams=0" is written back as a carried
                // option.
                val n = value.trim().toIntOrNull() ?: 0
                this.maxStreams = if (n > 0) n else 0
                if (n <= 0) {
                    recordUnsupportedOptionKey("max-streams")
                    carryOption(config[0], value)
                }
            }
            "mux" -> {
                this.mux = value.configBool()
            }
            "udp-relay" -> {
                // Both flags come from the same value. A truthy value sets requested; any other
                // value, including garbage, sets disabled.
                this.udpRelayDisabled = !value.configBool()
                this.udpRelayRequested = value.configBool()
            }
            "udp-over-tcp" -> this.udpOverTCP = value.configBool()
            "udp-over-tcp-version" -> {
                // Only 1 and 2 are accepted. Any other value leaves the stored version unchanged,
                // records the key and carries the pair.
                val version = value.trim().toIntOrNull()?.takeIf { it == 1 || it == 2 }
                if (version != null) {
                    this.udpOverTCPVersion = version
                } else {
                    recordUnsupportedOptionKey(config[0].lowercase(Locale.getDefault()))
                    carryOption(config[0], value)
                }
            }
            "shadow-tls-password" -> this.shadowTLSPassword = value
            "shadow-tls-sni" -> this.shadowTLSSNI = value.lowercase(Locale.getDefault())
            "shadow-tls-version" -> this.shadowTLSVersion = value.trim().toIntOrNull() ?: 0
            "underlying-proxy" -> this.underlyingProxy = kLPolicyUnquotedName(value)
            "test-url" -> this.testURL = value
            "accept-routes" -> this.tailscaleAcceptRoutes = value.configBool()
            "auth-key", "tailscale-auth-key" -> this.tailscaleAuthKey = value
            "control-server" -> this.tailscaleControlServer = value
            "exit-node" -> this.tailscaleExitNode = value
            "force-derp" -> this.tailscaleForceDERP = value.configBool()
            "hostname" -> this.tailscaleHostname = value
            "exit-dns" -> this.tailscaleExitDNS = value
            "ssh-ciphers" -> this.sshCiphers = value.splitOptionList()
            "ssh-macs" -> this.sshMACs = value.splitOptionList()
            "ssh-kex" -> this.sshKexAlgorithms = value.splitOptionList()
            "ssh-compression" -> this.sshCompression = value.configBool()
            "ssh-keyboard-interactive" -> this.sshKeyboardInteractive = value.configBool()
            "ssh-blocking" -> this.sshBlocking = value.configBool()
            else -> {
                // Padding entries and unknown keys end up here. A non-negative integer key is
                // stored as a padding entry once a stop count is set. Otherwise the key is
                // recorded as unsupported and carried, unless it is in KLPolicyBranchConsumedKeys,
                // in which case it is dropped without a record.
                val stringKey = config[0].lowercase(Locale.getDefault())
                val index = stringKey.toIntOrNull()
                // Numeric keys are padding scheme entries once a stop count is set.
                if (this.paddingStopCount != 0 && index != null && index >= 0) {
                    this.paddingSchemeMap[index] = value
                } else if (stringKey !in KLPolicyBranchConsumedKeys) {
                    recordUnsupportedOptionKey(stringKey)
                    carryOption(config[0], value)
                }
            }
        }
    }
}
