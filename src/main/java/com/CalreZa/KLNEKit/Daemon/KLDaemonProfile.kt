/*
 * Turns KLDaemonSettings into sectioned profile text with General, Host, Proxy and Rule entries,
 * and checks single nodes for values that would not fit that text. build writes the sections and
 * calls policyLine for each enabled node. policyLine uses methodFor, which falls back to
 * decodedKeyLength, to fill in the cipher name. problem returns the first error message for a
 * node, or null, and reaches decodedKeyLength through methodProblem; build itself never calls
 * problem.
 */
package com.CalreZa.KLNEKit.Daemon

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Method
import com.CalreZa.KLNEKit.Configurations.KLConfiguration

import java.util.Base64

object KLDaemonProfile {
    const val DEFAULT_PATH: String = "/assets"
    const val HTTP_PROXY_PORT: Int = 18118
    const val DNS_PORT: Int = 15354

    /**
     * 1 to 32 characters starting with a letter or digit, since names appear unquoted as Proxy
     * keys and in the FINAL rule.
     */
    private val NAME_PATTERN = "^[A-Za-z0-9][A-Za-z0-9._-]{0,31}$".toRegex()
    /**
     * Excludes whitespace, commas, equals signs, hashes and semicolons, the characters that
     * separate fields in generated lines; empty strings never match.
     */
    private val PLAIN_VALUE = "^[^\\s,=#;]+$".toRegex()
    private val MONO_DOH_HOSTS = listOf("203.0.113.10", "203.0.113.20")
    private val MONO_SERVICE_DOMAINS = listOf("service.example")

    fun build(settings: KLDaemonSettings): String {
        val activeNode = settings.activeNode()
        // Disabled nodes get no Proxy line; the order follows the settings list.
        val route = settings.nodes
            .filter { it.enabled }

        return buildString {
            append("[General]\n")
            append("loglevel = ${settings.logLevel}\n")
            append("ipv6 = false\n")
            append("socks-interface = 127.0.0.1\n")
            append("socks-port = ${settings.socksPort}\n")
            append("http-interface = 127.0.0.1\n")
            append("port = $HTTP_PROXY_PORT\n")
            append("allow-wifi-access = false\n")
            append("read-etc-hosts = false\n")
            append("bypass-system = false\n")
            append("disable-db-record = true\n")
            append("udp-policy-not-supported-behaviour = REJECT\n")
            append("\n")
            append("[Host]\n")
            // One line per domain and host pair, so one domain and two hosts give two lines with
            // the same wildcard key.
            MONO_SERVICE_DOMAINS.forEach { domain ->
                MONO_DOH_HOSTS.forEach { host ->
                    append("*.$domain = doh:$host/monoquery\n")
                }
            }
            append("\n")
            append("[Proxy]\n")

            route.forEach { node ->
                appendLine(policyLine(node))
            }

            append("\n")
            append("[Rule]\n")
            // The active node is named only when it is enabled, so the name is sure to have a
            // Proxy line; otherwise, or with no nodes at all, the rule is FINAL, REJECT.
            append("FINAL, ${activeNode?.takeIf { it.enabled }?.name ?: "REJECT"}\n")
        }
    }

    fun configuration(settings: KLDaemonSettings): KLConfiguration {
        return KLConfiguration(content = build(settings)).apply {
            dnsPort = DNS_PORT
        }
    }

    fun policyLine(node: KLDaemonNode): String {
        // Both PSKs are always written, unchecked; encrypt-method follows only when methodFor
        // returns a name.
        val parts = mutableListOf(
            "server-psk=${node.serverPSK}",
            "user-psk=${node.userPSK}"
        )
        methodFor(node)
            .takeIf { it.isNotEmpty() }
            ?.let { parts.add("encrypt-method=$it") }
        when (node.normalizedType()) {
            "mono" -> {
                parts.add("tls=${node.tls}")
                node.sni.trim().takeIf { it.isNotEmpty() }?.let { parts.add("sni=$it") }
                // Equal to DEFAULT_PATH is left out, giving the same line as an empty path.
                node.path.trim().takeIf { it.isNotEmpty() && it != DEFAULT_PATH }
                    ?.let { parts.add("path=$it") }
                // 只有 poll 才写出来
                if (node.downloadMode == "poll") parts.add("download-mode=poll")
                node.opPaths.trim().takeIf { it.isNotEmpty() }
                    ?.let { parts.add("op-paths=$it") }
                if (node.skipVerify) parts.add("skip-cert-verify=true")
                if (node.http1) parts.add("alpn=http/1.1")
            }
            "monolite" -> {
                node.udpPort.trim().takeIf { it.isNotEmpty() }?.let { parts.add("udp-port=$it") }
                // 只有关闭时才写出来
                if (!node.asciiFirstRequest) parts.add("ascii-first-request=false")
                node.udpHopPorts.trim().takeIf { it.isNotEmpty() }
                    ?.let { parts.add("udp-hop-ports=$it") }
                node.udpHopInterval.trim().takeIf { it.isNotEmpty() }
                    ?.let { parts.add("udp-hop-interval=$it") }
                if (node.udpHopGrace > 0) parts.add("udp-hop-grace=${node.udpHopGrace}")
            }
        }
        // These apply to every type; blank values are omitted.
        node.identityContext.trim().takeIf { it.isNotEmpty() }
            ?.let { parts.add("identity-context=$it") }
        node.sessionContext.trim().takeIf { it.isNotEmpty() }
            ?.let { parts.add("session-context=$it") }

        val endpoint = "${node.name} = ${node.normalizedType()}, ${node.host.trim()}, ${node.port}"
        // Example: a mono node hk1 at example.org port 443 with tls on gives hk1 = mono,
        // example.org, 443, server-psk=…, user-psk=…, tls=true, plus encrypt-method when known.
        return if (parts.isEmpty()) endpoint else "$endpoint, ${parts.joinToString(", ")}"
    }

    fun problem(node: KLDaemonNode): String? {
        if (!node.name.matches(NAME_PATTERN)) {
            return "名称只能包含字母、数字、点、下划线和连字符，并以字母或数字开头（1-32 个字符）"
        }
        if (node.host.isBlank() || node.host.length > 253) return "服务器地址不能为空"
        if (!node.host.matches(PLAIN_VALUE)) {
            return "服务器地址不能包含空格、逗号、等号、分号、井号"
        }
        if (node.port !in 1..65535) return "端口必须在 1-65535"
        // Key checks run before the type check, so a bad PSK is reported even for an unknown type.
        methodProblem(node.method, node.serverPSK, node.userPSK)?.let { return it }
        when (node.normalizedType()) {
            "mono" -> {
                val path = node.path.trim()
                // A bare / is allowed explicitly because dropping its slash leaves an empty
                // string, which PLAIN_VALUE rejects; /a/b passes.
                if (path.isNotEmpty() && path != "/" &&
                    (!path.startsWith("/") || !path.drop(1).matches(PLAIN_VALUE))
                ) {
                    return "path 必须是以 / 开头的明文路径，例如 /assets；根路径填 /"
                }
                if (node.downloadMode !in setOf("stream", "poll")) return "download-mode 只能是 stream 或 poll"
                if (node.opPaths.isNotBlank()) {
                    // Needs exactly four non-empty plain segments: k7/m2/r9/v4 passes, k7/m2/r9
                    // and k7//r9/v4 fail.
                    val segments = node.opPaths.split("/")
                    if (segments.size != 4 || segments.any { !it.matches(PLAIN_VALUE) }) {
                        return "op-paths 是四段明文路径，例如 k7/m2/r9/v4"
                    }
                }
            }
            "monolite" -> {
                if (node.udpPort.isNotBlank()) {
                    // 20000 gives one part and 20000-30000 two; 30000-20000 fails the order check
                    // below and 1-2-3 fails the size check.
                    val range = node.udpPort.trim().split("-")
                    if (range.size !in 1..2 ||
                        !range.all { it.toIntOrNull()?.let { p -> p in 1..65535 } == true }
                    ) {
                        return "UDP 端口是 1-65535 的端口，或 first-last 范围"
                    }
                    if (range.size == 2 && range[0].toInt() > range[1].toInt()) {
                        return "UDP 端口范围起点大于终点"
                    }
                }
                if (node.udpHopPorts.isNotBlank() && !node.udpHopPorts.matches(PLAIN_VALUE)) {
                    return "udp-hop-ports 只能包含端口、逗号和短横线，例如 20000-20010,30000"
                }
                if (node.udpHopInterval.isNotBlank() && !node.udpHopInterval.matches(PLAIN_VALUE)) {
                    return "udp-hop-interval 是秒数或 min-max，例如 20 或 15-45"
                }
                if (node.udpHopGrace < 0 || node.udpHopGrace > 65535) return "udp-hop-grace 必须在 0-65535 秒"
            }
            else -> return "协议只能是 mono 或 monolite"
        }
        return null
    }

    fun methodFor(node: KLDaemonNode): String {
        // An explicit method is only trimmed and lowercased, not checked against supported names.
        if (node.method.isNotBlank()) return node.method.trim().lowercase()
        // With no method, a 16-byte server PSK selects the 128-bit cipher and 32 bytes the 256-bit
        // one; any other length, including -1, returns empty.
        return when (decodedKeyLength(node.serverPSK)) {
            16 -> "2022-blake3-aes-128-gcm"
            32 -> "2022-blake3-aes-256-gcm"
            else -> ""
        }
    }

    /**
     * Byte count of a base64 key, or -1 for blank or undecodable text; 24 padded characters decode
     * to 16 bytes, 44 to 32.
     */
    fun decodedKeyLength(value: String): Int {
        val text = value.trim()
        if (text.isEmpty()) return -1
        // 先按标准 base64 解码，失败再按 URL 安全 base64 解码
        val bytes = try {
            Base64.getDecoder().decode(text)
        } catch (e: IllegalArgumentException) {
            try {
                Base64.getUrlDecoder().decode(text)
            } catch (e1: IllegalArgumentException) {
                return -1
            }
        }
        return bytes.size
    }

    private fun methodProblem(selectedMethod: String, serverPSK: String, userPSK: String): String? {
        // A blank name skips the lookup; a name that methodWithName cannot resolve is reported as
        // unsupported.
        val method = if (selectedMethod.isBlank()) null else KLSS2022Method.methodWithName(selectedMethod.lowercase())
        if (selectedMethod.isNotBlank() && method == null) {
            return "加密方式 $selectedMethod 不受支持：Mono/MonoLite 只支持 2022-blake3-aes-128-gcm 或 2022-blake3-aes-256-gcm"
        }

        val serverLength = decodedKeyLength(serverPSK)
        val userLength = decodedKeyLength(userPSK)
        if (serverLength != 16 && serverLength != 32) {
            return "server-psk 必须是 16 或 32 字节的 base64（现在解码为 $serverLength 字节）"
        }
        if (userLength != serverLength) {
            return "user-psk 必须和 server-psk 一样长（server $serverLength 字节，user $userLength 字节）"
        }

        // With no explicit method, the key length is expected, so this fails only when, say, the
        // 128-bit method meets 32-byte keys.
        val expectedLength = method?.keyLength ?: serverLength
        if (expectedLength != serverLength) {
            return "加密方式 $selectedMethod 需要 $expectedLength 字节的 PSK，现在是 $serverLength 字节"
        }
        return null
    }
}
