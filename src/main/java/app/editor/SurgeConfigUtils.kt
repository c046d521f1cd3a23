/*
 * Helpers that parse and rebuild configuration lines for the editor. contentOf takes the value
 * after '=' and splitTopLevelCommas cuts it into quote-aware fields; isTailscaleProxy and
 * filterProxyParams both read fields that way. extractValue takes the name before '=';
 * parseRuleValues feeds those names to validateRuleLine, which checks them through findRuleSetLine
 * before falling back to KLRule. KLHost and KLMock objects are turned into editor drafts. No
 * mutable state is kept, so calls can come in any order.
 */
package app.editor

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.util.Base64
import java.util.Locale

/**
 * 配置解析工具
 */
object SurgeConfigUtils {

    /**
     * Quoting is based on the trimmed text: "a,b" becomes "\"a,b\"", " x " becomes "x", and a
     * value already wrapped in matching quotes is returned unchanged.
     */
    fun quoteIfNeeded(s: String): String {
        val t = s.trim()
        if (t.isEmpty()) return ""
        if (t.length >= 2 &&
            (t.startsWith("\"") && t.endsWith("\"") || t.startsWith("'") && t.endsWith("'"))
        ) return t
        if (t.contains(" ") || t.contains(",")) return "\"$t\""
        return t
    }

    fun String.isLogicalOperator(): Boolean {
        // Only the part before the first comma counts, so " and, x" matches AND; Locale.ROOT keeps
        // uppercasing the same on every device locale.
        val v = trim().substringBefore(',').trim().uppercase(Locale.ROOT)
        return v == "AND" || v == "OR" || v == "NOT"
    }

    /**
     * 判断代理行的类型是否为 tailscale（注释行除外）
     */
    fun String.isTailscaleProxy(): Boolean {
        val t = trimStart()
        // Lines starting with #, // or ; and lines without '=' are rejected; for "ts = tailscale,
        // k=v" the first top-level field after '=' is "tailscale", so the result is true.
        if (!t.startsWith("#") && !t.startsWith("//") && !t.startsWith(";") && contains('=')) {
            val proxyType = splitTopLevelCommas(contentOf(this)).firstOrNull()
            return proxyType?.trim().equals("tailscale", ignoreCase = true)
        }
        return false
    }

    /**
     * Exposed through getCiphers as a read-only List.
     */
    private val ciphers = listOf(
        "rc4-md5","aes-128-cfb","aes-192-cfb","aes-256-cfb","aes-128-ctr","aes-192-ctr",
        "aes-256-ctr","bf-cfb","camellia-128-cfb","camellia-192-cfb","camellia-256-cfb",
        "salsa20","chacha20","chacha20-ietf",
        "aes-128-gcm","aes-192-gcm","aes-256-gcm",
        "chacha20-ietf-poly1305","xchacha20-ietf-poly1305",
        "2022-blake3-aes-128-gcm","2022-blake3-aes-256-gcm",
        "2022-blake3-chacha20-poly1305",
        "aegis-128l","aegis-256"
    )

    fun getCiphers() = ciphers

    val optionKeys = setOf("url","interval","tolerance","timeout","lazy","max-failed-times",
        "expected-status","idle-timeout","hidden","default","strategy",
        "interrupt-exist-connections","filter","exclude-filter","cellular","underlying-proxy")

    /**
     * Blank values yield "", so callers can append the result unconditionally: (" 300 ",
     * "interval") gives ", interval=300".
     */
    fun formatOption(rawValue: String, optionName: String): String {
        val value = rawValue.trim()
        return value.takeIf { it.isNotEmpty() }?.let { ", $optionName=$it" } ?: ""
    }

    /**
     * 将 KLHost 转换为 hosts 行草稿，不支持的类型返回 null
     */
    fun hostToProxyLine(host: KLHost): HostDnsEditorDraft? {
        // This when has no else branch, so adding a KLHostType constant stops compilation until it
        // is mapped; Script and Unknown have no hosts-line form and give null.
        val type = when (host.type) {
            KLHostType.Normal, KLHostType.Alias -> "local"
            KLHostType.DoHService -> if (host.isPerDomainDoH) "server" else "doh"
            KLHostType.DoTService -> "dot"
            KLHostType.DoQService -> "doq"
            KLHostType.DoH3Service -> "doh3"
            KLHostType.Script -> return null
            KLHostType.DNSServer -> "server"
            KLHostType.Unknown -> return null
        }
        // Content is picked by priority: addresses, then serverEntries, then the field for the
        // type; for example, a DoT host with neither list uses DNSHost, and Normal or Alias hosts
        // with empty lists fall back to function.
        val content = when {
            host.addresses.isNotEmpty() -> host.addresses.joinToString(", ")
            host.serverEntries.isNotEmpty() -> host.serverEntries.joinToString(", ")
            host.type == KLHostType.DNSServer || host.type == KLHostType.DoTService -> host.DNSHost
            host.type == KLHostType.DoHService -> host.doHService
            host.type == KLHostType.DoQService -> host.doQService
            host.type == KLHostType.DoH3Service -> host.doH3Service
            else -> host.function
        }
        return HostDnsEditorDraft(type, host.domain, content, host.comment ?: "")
    }

    /**
     * 将 mock 行解析为 MockEditorDraft，解析失败或内容冲突时返回 null
     */
    fun parseMockLine(sourceLine: String): MockEditorDraft? {
        // Any throwable from KLMock's constructor is caught, so a line that cannot be parsed
        // yields null.
        val mock = runCatching { KLMock(sourceLine) }.getOrNull() ?: return null
        val data = mock.contentData
        val dataType = mock.dataType ?: ""
        var filePath = ""
        var fileBase64 = ""
        // The body text depends on the declared type: text is decoded as UTF-8, base64 is
        // re-encoded, and file keeps only the path.
        val dataText = when (dataType) {
            "text" -> data?.let { String(it, Charsets.UTF_8) } ?: ""
            "base64" -> data?.let { Base64.getEncoder().encodeToString(it) } ?: ""
            "file" -> {
                // A file type that also carries inline data is treated as a conflict.
                if (data != null) return null
                filePath = mock.contentPath
                ""
            }
            "tiny-gif" -> ""
            else -> {
                // 无 mock-data-type 时检测编码
                if (mock.contentPath.isNotEmpty()) {
                    if (data != null) return null
                    filePath = mock.contentPath
                    ""
                } else if (data != null) {
                    // The strict decoder with REPORT throws on invalid bytes instead of putting
                    // U+FFFD in, so only real UTF-8 reaches the body text.
                    runCatching {
                        Charsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(data)).toString()
                    }.getOrNull()
                        ?: run {
                            // 非 UTF-8 内容以 base64 保存
                            fileBase64 = Base64.getEncoder().encodeToString(data)
                            ""
                        }
                } else ""
            }
        }
        // header 值非空且不含 ':' 时置位
        val headerValue = Regex("header=\"([^\"]*)\"").find(sourceLine)?.groupValues?.getOrNull(1)
        // The regex reads the raw source line, not the parsed header map; header="abc" sets the
        // flag, while header="A: b" and header="" do not.
        val selfAdd = headerValue != null && headerValue.isNotEmpty() && !headerValue.contains(':')
        // A status of 200, or any value at or below zero, is stored as "" so the default is left
        // out; headers are joined as "key: value" pairs separated by '|'.
        return MockEditorDraft(
            regex = mock.urlRegex,
            dataType = mock.dataType ?: "",
            body = dataText,
            path = filePath,
            headers = mock.header.entries.joinToString("|") { e -> "${e.key}: ${e.value}" },
            statusCode = if (mock.statusCode > 0 && mock.statusCode != 200) mock.statusCode.toString() else "",
            binaryBodyBase64 = fileBase64,
            headersAreBase64 = selfAdd,
            comment = mock.comment ?: ""
        )
    }

    /**
     * 在行尾追加注释
     */
    fun appendComment(line: String, comment: String): String {
        // A blank comment leaves the line unchanged; otherwise "x" plus " note " gives "x //
        // note".
        if (comment.isBlank()) return line
        return "$line // ${comment.trim()}"
    }

    /**
     * 验证规则行，返回修剪后的行
     */
    fun validateRuleLine(line: String, ruleProviderRules: String, inlineRulesetNames: List<String>): String {
        // Names come from each provider line through extractValue, plus the inline names; a
        // RULE-SET line that names one of them skips KLRule parsing.
        val providerNames = ruleProviderRules.parseRuleValues()
        val allRulesetNames = providerNames + inlineRulesetNames
        val providerLine = findRuleSetLine(line, allRulesetNames)
        if (providerLine == null) {
            // A KLRule error is rethrown as IllegalStateException by error(), so callers must
            // catch it to report invalid input.
            KLRule(line).error?.let {
                error(it.toString())
            }
        }
        return line.trim()
    }

    /**
     * 检查是否为 RULE-SET 行，并匹配已知的 ruleset/provider 名称
     */
    fun findRuleSetLine(ruleLine: String, ruleSetNames: List<String>): ProviderRuleSetLine? {
        // Blank names are dropped, and an empty list returns null before any parsing.
        val names = ruleSetNames.map { it.trim() }.filter { it.isNotEmpty() }
        if (names.isEmpty()) return null
        val content = KLLine.contentStringOf(ruleLine.trim())
        val comment = KLLine(ruleLine.trim()).comment?.trim().orEmpty()
        // The split on commas ignores quotes; "RULE-SET, MyList, Proxy" gives content "MyList" and
        // direction "Proxy", and the name is matched without regard to case.
        val segs = content.split(",").map { it.trim() }
        if (segs.size < 3 || !segs[0].equals("RULE-SET", ignoreCase = true)) return null
        val pointer = segs[1]
        val direction = segs[2]
        if (names.none { it.equals(pointer, ignoreCase = true) }) return null
        return ProviderRuleSetLine(content = pointer, direction = direction, comment = comment)
    }

    /**
     * 获取行的值部分（等号后的内容，去除注释和尾部空白）
     */
    fun contentOf(line: String): String = KLLine.contentStringOf(line).substringAfter('=', "").trimEnd()

    /**
     * 过滤代理参数，返回不在已知参数集合中的额外参数
     */
    fun String.filterProxyParams(type: String): String {
        // Returns the trailing key=value fields whose keys are not known for this type; fields
        // without '=' are dropped.
        val paramContent = contentOf(this)
        if (paramContent.isBlank()) return ""
        // scheme 类型不返回任何参数
        if (type == "scheme") return ""
        val paramsList = splitTopLevelCommas(paramContent)
        // 按代理类型跳过开头的位置参数
        val paramStart = when (type) {
            "direct", "reject" -> 1
            "ss", "ssr" -> 5
            "anytls", "ssh" -> 4
            "socks5", "http", "https", "socks5-tls" -> {
                // If the fourth field has no '=', it is read as a positional username followed by
                // a password, so five fields are skipped; "http, h, 80, u, p, tfo=1, foo=2" gives
                // "foo=2".
                val fourth = paramsList.getOrNull(3)
                if (fourth != null && !fourth.contains('=')) 5 else 3
            }
            else -> 3
        }
        val tailText = paramsList.drop(paramStart)
        val validParams = tailText.filter {
            val key = it.substringBefore('=', "").trim().lowercase(Locale.ROOT)
            // The known-key set is built for each field as a set of shared keys, plus additions
            // for the proxy type, and keys are compared in lowercase.
            if (key.isEmpty()) false else key !in run {
                val ss = linkedSetOf("tfo", "tls", "sni", "skip-cert-verify", "alpn", "cert-fingerprint-sha256", "cert-fp", "ws", "ws-path", "ws-headers", "xtls", "server-fingerprint", "idle-timeout", "mux", "multiplex", "reuse", "stop", "obfs_param", "protocol", "protocol_param", "password", "uuid", "auth", "token", "masque-token", "mode", "masque-mode", "section-name", "server", "port", "peer-public-key", "preshared-key", "self-ip", "self-ip-v6", "keepalive", "keepalive-count", "wg-mtu", "reserved", "jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5", "underlying-proxy")
                if (type in setOf("ss", "ssr", "hysteria2")) ss.add("obfs")
                if (type == "hysteria2") ss.addAll(setOf("obfs-password", "up", "down"))
                if (type in setOf("ssh", "wireguard")) ss.add("private-key")
                if (type in setOf("wireguard", "amneziawg")) ss.add("allowed-ips")
                if (type == "shadowtls") ss.add("fingerprint")
                if (type == "ss") ss.addAll(setOf("udp-over-tcp", "udp-over-tcp-version"))
                if (type in setOf("vless", "vmess", "trojan")) {
                    ss.addAll(setOf("reality", "public-key", "short-id", "server-name", "spiderx", "grpc", "grpc-service-name", "grpc-multi-mode", "flow"))
                    ss.addAll(setOf("ech", "ech-config", "ech-config-list", "ech-public-name"))
                }
                if (type == "vless") ss.addAll(setOf("xhttp", "splithttp", "xhttp-mode", "xhttp-path", "xhttp-host"))
                ss
            }
        }
        // Yields "" when nothing remains.
        return validParams.joinToString(", ")
    }

    /**
     * 提取行中 '=' 和 ',' 之前的名称部分
     */
    fun extractValue(line: String): String? {
        // The comment-prefix check uses the trimmed line, then the name is cut before '=' and then
        // before ','; "a, b = c" gives "a", and a line with neither sign gives the whole trimmed
        // line.
        val t = line.trim()
        if (t.startsWith("#") || t.startsWith("//") || t.startsWith(";")) return null
        val beforeEq = line.substringBefore('=', line)
        val name = beforeEq.substringBefore(',', beforeEq)
        return name.trim().ifEmpty { null }
    }

    /**
     * 将行列表转为 policy-provider 格式
     */
    fun String.toPolicyProviderRules(): ArrayList<String> {
        // The cast holds because the standard library's map builds an ArrayList; "A = x\n# c\nB"
        // gives ["policy-provider:A", "policy-provider:B"].
        val names = lines().mapNotNull { extractValue(it) }
        return names.map { "policy-provider:$it" } as ArrayList<String>
    }

    /**
     * 从各行提取名称
     */
    fun String.parseRuleValues(): ArrayList<String> {
        val names = lines().mapNotNull { extractValue(it) }
        return names as ArrayList<String>
    }

    /**
     * 按逗号分割，尊重双引号字符串内的逗号
     */
    fun splitTopLevelCommas(value: String): ArrayList<String> {
        // A backslash copies itself and the next character unchanged, so an escaped quote or comma
        // neither toggles quoting nor splits. Quotes stay in the output: `a, "b,c", d\,e` gives
        // [a, "b,c", d\,e].
        val segments = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < value.length) {
            val char = value[i]
            when {
                char == '\\' -> { current.append(char); i++; current.append(value.getOrNull(i) ?: ""); i++ }
                char == '"' -> { current.append(char); inQuotes = !inQuotes; i++ }
                char == ',' && !inQuotes -> { segments += current.toString().trim(); current.setLength(0); i++ }
                else -> { current.append(char); i++ }
            }
        }
        // The last field is always added, so an empty input gives [""] and a trailing comma gives
        // a final "".
        segments += current.toString().trim()
        return segments as ArrayList<String>
    }

    // ==================== 共享常量 ====================

    val dataTypes = listOf("", "text", "base64", "file", "tiny-gif")
    /**
     * Both entries of jqRuleTypes also appear here.
     */
    val ruleTypes = listOf("response", "request", "jsonpath-response", "jsonpath-request",
        "http-response-jq", "http-request-jq")

    val jqRuleTypes = setOf("http-response-jq", "http-request-jq")
}
