package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.kLPolicyCanonicalTypeToken
import com.CalreZa.KLNEKit.Configurations.kLPolicyFieldIsNamedOption
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.WeakHashMap

/**
 * Replaces the credentials of a configuration with handles for MCP replies and puts the real values back
 * when handled text comes in again.
 *
 * A handle carries the kind of the credential and a fragment of a keyed digest of its value. The real value
 * lives only in this object and in the [Memory] of its configuration.
 */
class KLMCPSecretMasker private constructor(configuration: KLConfiguration?, private val memory: KLMCPSecretMasker.Memory) {
    /** One known credential. [kind] names what the handle stands for, [endpoint] where the value was found ("policy:<host>", "wireguard:<name>", "tailscale:<key>", "url:<host>", "general:<field>") and [server] the host a WireGuard value reaches. */
    data class Entry(
        val value: String,
        val handle: String,
        val kind: String,
        val endpoint: String,
        val server: String? = null,
    )

    /** Credentials learned and lines remembered for one configuration; shared by every masker made for it. */
    class Memory {
        /**
         * Keyed by value; it holds only values learned from masked text, not those collected from
         * the configuration.
         */
        val learned = LinkedHashMap<String, Entry>()

        /** Source lines, keyed by section, WireGuard servers signature and the masked line. */
        val emittedLines = LinkedHashMap<String, String>()
    }

    /**
     * Guards byValue and byHandle. The memory is locked inside it, never the other way round.
     */
    private val lock = Object()

    /** secret value -> entry */
    private val byValue = LinkedHashMap<String, Entry>()
 
    /** handle -> entry */
    private val byHandle = HashMap<String, Entry>()

    /**
     * The configuration's own credentials are collected first, so for a value it holds, its entry
     * wins over one learned earlier into the shared memory.
     */
    init {
        if (configuration != null) collectConfiguration(configuration)
        val learned = synchronized(memory) { memory.learned.values.toList() }
        for (known in learned) {
            if (!byValue.containsKey(known.value)) {
                byValue[known.value] = known
                byHandle[known.handle] = known
            }
        }
    }

    private fun addValue(value: String, kind: String, endpoint: String, server: String? = null) {
        if (value.isEmpty()) return
        if (byValue.containsKey(value)) return
        // The handle depends on both kind and value, but entries are keyed by value alone, so the
        // first kind seen for a value is the one it keeps.
        val e = Entry(value, handleFor(kind, value), kind, endpoint, server)
        byValue[value] = e
        byHandle[e.handle] = e
    }

    private fun collectConfiguration(configuration: KLConfiguration) {
        // HTTP external secret
        configuration.externalHTTPSecret?.takeIf { it.isNotBlank() }?.let { addValue(it, "token", "general:external-http-secret") }
        // Basic auth users
        for (entry in configuration.authArray) {
            // "user:pass" gives "pass"; an entry with no colon has nothing after it, so the whole
            // entry is taken.
            val credential = entry.substringAfter(':', "")
            addValue(credential.ifEmpty { entry }, "password", "general:http-auth")
        }
        // Proxy / policy passwords
        val directPolicies = configuration.policies
        val proxyPolicies = configuration.proxyProviders.flatMap { it.policies }
        for (policy in (directPolicies + proxyPolicies)) {
            collectPolicy(policy)
        }
 
        // WireGuard (all keys)
        for ((name, section) in configuration.wireGuardSections) {
            // A server line wins; only without one is the host taken from the endpoint of the peer
            // line.
            val endpointHost = section["server"]?.let { hostOfEndpoint(it) }
                ?: section["peer"]?.let { PEER_ENDPOINT.find(it)?.groupValues?.get(1)?.let { hostOfEndpoint(it) } }
            for (k in listOf("private-key", "preshared-key", "pre-shared-key", "password", "psk")) {
                val v = section[k]?.takeIf { it.isNotBlank() } ?: continue
                addValue(v, if (k == "password") "password" else "key", "wireguard:$name", endpointHost)
            }
        }
        // Tailscale keys and passwords
        configuration.tailscaleSection?.let { ts ->
            for (k in listOf("auth-key", "auth_key", "password", "psk")) {
                val v = ts[k]?.takeIf { it.isNotBlank() } ?: continue
                addValue(v, if (k == "password") "password" else "key", "tailscale:$k")
            }
        }
        // Proxy provider URL (can embed secrets)
        for (provider in configuration.proxyProviders) {
            if (provider.url.isNotBlank()) {
                // A URL that fails to parse, or has no host, gets an empty host, and then
                // unmaskLine does no host check for it.
                val host = runCatching { URI(provider.url).host }.getOrNull() ?: ""
                addValue(provider.url, "url_secret", "url:$host")
            }
        }
    }

    private fun collectPolicy(policy: KLPolicy) {
        val endpoint = "policy:${policy.host}"
        fun add(value: String?, kind: String) {
            // Values are stored trimmed, so only the trimmed text is masked and given back.
            if (!value.isNullOrBlank()) addValue(value.trim(), kind, endpoint)
        }
        add(policy.password,
            if (policy.type == KLPolicyType.VMess || policy.type == KLPolicyType.VLESS || policy.type == KLPolicyType.TUIC) "uuid" else "password")
        if (policy.type == KLPolicyType.VMess || policy.type == KLPolicyType.VLESS || policy.type == KLPolicyType.TUIC) {
            add(policy.username, "uuid")
        }
        add(policy.obfs_param, "password")
        add(policy.protocol_param, "password")
        // Transport options
        add(policy.tranOptions.obfsPassword, "password")
        add(policy.tranOptions.privateKey, "key")
        add(policy.tranOptions.echConfig, "key")
        val wsPath = policy.tranOptions.wsPath
        // The path is a credential only when it contains "token" or "key", matched
        // case-sensitively.
        if (wsPath.contains("token") || wsPath.contains("key")) add(wsPath, "url_secret")
        val xPath = policy.tranOptions.xhttpPath
        if (xPath.contains("token") || xPath.contains("key")) add(xPath, "url_secret")
        // Headers other than Host
        for ((headerName, headerValue) in policy.tranOptions.wsHeader + policy.tranOptions.xhttpHeader) {
            // The Host header is left visible; every other header value counts as a credential.
            if (headerName.equals("Host", ignoreCase = true)) continue
            add(headerValue, "header")
        }
    }

    /** Key of a remembered line: its section, the WireGuard servers signature and the masked line. */
    private fun emittedKey(section: String, wgServers: String, line: String): String = "$section\u001F$wgServers\u001F$line"

    /** Handle for a value: its kind and the first five bytes of a SHA-256 keyed with [PROCESS_KEY]. */
    private fun handleFor(kind: String, value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(PROCESS_KEY)
        digest.update(value.toByteArray())
        // Five digest bytes give ten hex characters, as in "<secret:key:" plus ten hex digits plus
        // ">". The same value and kind give the same handle in every masker of this process.
        return "<secret:$kind:${digest.digest().take(5).joinToString("") { "%02x".format(it) }}>"
    }

    /** The host of an endpoint value: quotes trimmed, the brackets of an IPv6 literal removed, a port dropped, lowercased. */
    private fun hostOfEndpoint(value: String): String? {
        var entry = value.trim().trim('"', '\'')
        if (entry.isEmpty()) return null
        if (entry.startsWith("[")) {
            entry = entry.substringAfter('[').substringBefore(']')
        } else if (entry.count { it == ':' } == 1) {
            entry = entry.substringBefore(':')
        }
        return entry.lowercase().ifEmpty { null }
    }

    private fun isAllowedSecretField(key: String, kind: String): Boolean {
        return when (kind) {
            "key" -> key.contains("key")
            "token" -> key.contains("token") || key.contains("secret")
            "header" -> key.contains("header")
            "url_secret" -> key in setOf("url", "path", "proxy", "proxy-url", "download-url")
            else -> false
        }
    }

    private fun kindCompatible(key: String, kind: String): Boolean {
        return when (kind) {
            "key" -> key.contains("key") || key == "psk"
            "token" -> key.contains("token") || key.contains("secret")
            "password" -> key in setOf("password", "passwd", "pwd", "auth", "obfs-password", "protocol-param", "http-auth", "psk", "authorization")
            "uuid" -> key == "uuid" || key == "username"
            "header" -> key.contains("header")
            "url_secret" -> key.contains("url") || key.contains("path") || key.contains("token")
            else -> true
        }
    }

    /** A positional secret is accepted only on the kinds whose grammar defines one and only after the number of commas that grammar names: AnyTLS after 3 when field 3 is no named option, SOCKS5 and HTTP kinds after 4 when no named option comes earlier, SS and SSR after 4 when more fields follow and field 3 is no named option. Anything else fails closed. */
    private fun positionalSecretField(line: String, tokenPosition: Int): String? {
        // The '=' must come at or before the handle, or the handle is not inside the parameter
        // list.
        val assignment = line.indexOf('=').takeIf { it in 0..tokenPosition } ?: return null
        val parts = line.substring(assignment + 1).split(',').map { it.trim() }
        if (parts.size < 4) return null
        val type = kLPolicyCanonicalTypeToken(parts[0])
        // Counts the commas before the handle. In "p = SS, host, 443, aes, <handle>" four commas
        // come before it, which matches the 4 expected for SS.
        val occupied = line.substring(assignment + 1, tokenPosition).count { it == ',' }
        // Index of the first named option, or parts.size when there is none.
        val firstOption = (1 until parts.size).firstOrNull { kLPolicyFieldIsNamedOption(parts[it]) } ?: parts.size
        val expected = when (type) {
            "AnyTLS" -> if (!kLPolicyFieldIsNamedOption(parts[3])) 3 else null
            "SOCKS5", "SOCKS5 TLS", "HTTP", "HTTPS", "H2-CONNECT" -> if (4 < firstOption) 4 else null
            "SS", "SSR" -> if (parts.size > 4 && !kLPolicyFieldIsNamedOption(parts[3])) 4 else null
            else -> null
        }
        return if (expected == occupied) "password" else null
    }

    /** Field names whose values are credentials, matched as whole lowercased names. */
    private fun isSecretKey(key: String): Boolean {
        return when (key.lowercase()) {
            "password",
            "passwd",
            "pwd",
            "uuid",
            "psk",
            "pre-shared-key",
            "private-key",
            "auth",
            "token",
            "secret",
            "api_key",
            "apikey",
            "obfs-password",
            "protocol-param",
            "authorization",
            "http-auth",
            "external-http-secret",
            "external-controller-access",
            "auth-key",
            "auth_key" -> true
            "key" -> true
            else -> false
        }
    }

    private fun isComment(line: String): Boolean {
        val t = line.trimStart()
        // A line starting with "#!" is not taken as a comment.
        return (t.startsWith("#") && !t.startsWith("#!")) || t.startsWith("//") || t.startsWith(";")
    }

    /** Replaces the handles of one line with their values, right to left, as long as each stands in a field fit for its kind and in the place its value came from. */
    private fun unmaskLine(
        line: String,
        lineNumber: Int,
        section: String,
        wgServers: Map<String, String>,
    ): UnmaskResult {
        var result = line
        // Handles are replaced from the last to the first, so the ranges found in the original
        // line still point at the right text in the result after earlier replacements change its
        // length.
        for (token in HANDLE_PATTERN.findAll(line).toList().asReversed()) {
            val handle = token.value
            val known = byHandle[handle] ?: return UnmaskResult(null, "line $lineNumber: unknown secret handle $handle")
            val kindName = known.kind.replace('_', ' ')
            // The field the handle is assigned to, taken from the text before it.
            val assignment = Regex("([A-Za-z0-9_.-]+)\\s*=\\s*[^,=]*$")
                .find(line.substring(0, token.range.first))
                ?.groupValues?.get(1)?.lowercase()
            // A name in front of the handle wins; the comma position is tried only when there is
            // none.
            val fieldKey = assignment
                ?: positionalSecretField(line, token.range.first)
                ?: run {
                    // A comment line may take the real value when it is long enough to be recognized.
                    if (isComment(line) && known.value.length >= 8) {
                        result = result.replaceRange(token.range.first, token.range.last + 1, known.value)
                        continue
                    }
                    return UnmaskResult(null, "line $lineNumber: a $kindName handle can only stand in a field that takes a $kindName; it cannot be used here. Write this value out yourself")
                }
            // A field named as a credential must match the kind; any other field must be one that
            // kind allows.
            if (isSecretKey(fieldKey)) {
                if (!kindCompatible(fieldKey, known.kind)) return UnmaskResult(null, "line $lineNumber: $handle stands for a ${known.kind}, not a $fieldKey")
            } else if (!isAllowedSecretField(fieldKey, known.kind)) {
                return UnmaskResult(null, "line $lineNumber: $handle stands where no secret field is ($fieldKey)")
            }
            // A handle must also stand in the place its value was collected from.
            if (known.endpoint.startsWith("policy:")) {
                val lineProxy = policyServerOfLine(line)
                val home = known.endpoint.removePrefix("policy:")
                // The check applies only when both the line's server field and the home host are
                // known; a line with no server field passes.
                if (lineProxy != null && home.isNotEmpty() && lineProxy != home) {
                    return UnmaskResult(null, "line $lineNumber: $handle belongs to $home, not $lineProxy")
                }
            }
            if (known.endpoint.startsWith("wireguard:")) {
                val lineTunnel = known.endpoint.removePrefix("wireguard:")
                val thisTunnel = wireGuardNameOf(section)
                // An empty section, or a tunnel with no name, skips the tunnel check.
                if (section.isNotEmpty() && lineTunnel.isNotEmpty() && thisTunnel != lineTunnel) {
                    return UnmaskResult(null, "line $lineNumber: $handle belongs to WireGuard $lineTunnel, not $section")
                }
                val thisServer = thisTunnel?.let { wgServers[it] }
                // The server check applies only when both servers are known.
                if (known.server != null && thisServer != null && thisServer != known.server) {
                    return UnmaskResult(null, "line $lineNumber: a $kindName handle may only be used on a line that reaches the server it came from; write this value out yourself")
                }
            }
            if (known.endpoint.startsWith("tailscale:")) {
                val expectedKey = known.endpoint.removePrefix("tailscale:")
                // Outside any section the handle is accepted; otherwise the section must be
                // exactly "Tailscale".
                if (section.isNotEmpty() && section != "Tailscale") {
                    return UnmaskResult(null, "line $lineNumber: $handle belongs in [Tailscale], not [$section]")
                }
                if (expectedKey.isNotEmpty() && fieldKey != expectedKey) {
                    return UnmaskResult(null, "line $lineNumber: $handle belongs to $expectedKey, not $fieldKey")
                }
            }
            if (known.endpoint.startsWith("url:")) {
                val expectedHost = known.endpoint.removePrefix("url:")
                val urlLocation = Regex("https?://[^/\\s\"']+").find(line)?.value?.let { runCatching { URI(it).host }.getOrNull() }
                if (urlLocation != null && expectedHost.isNotEmpty() && urlLocation != expectedHost) {
                    return UnmaskResult(null, "line $lineNumber: $handle belongs to $expectedHost, not $urlLocation")
                }
            }
            if (known.endpoint.startsWith("general:")) {
                val expectedKey = known.endpoint.removePrefix("general:")
                // Fixed fields must match by exact name, such as "external-http-secret".
                if (fieldKey != expectedKey) {
                    return UnmaskResult(null, "line $lineNumber: $handle belongs to $expectedKey, not $fieldKey")
                }
            }
            result = result.replaceRange(token.range.first, token.range.last + 1, known.value)
        }
        return UnmaskResult(result, null)
    }

    private fun maskText(text: String, minimum: Int): String {
        // Text that starts with a handle is returned as it is, even if it holds other values.
        if (text.isEmpty() || text.startsWith("<secret:")) return text
        var result = text
        // Longer first
        for ((value, e) in byValue.entries.sortedByDescending { it.key.length }) {
            if (value.length >= minimum && result.contains(value)) {
                result = result.replace(value, e.handle)
            }
        }
        return result
    }

    private fun maskAnyLength(text: String): String {
        if (text.isEmpty() || text.startsWith("<secret:")) return text
        var result = text
        for ((value, e) in byValue.entries.sortedByDescending { it.key.length }) {
            if (result.contains(value)) result = result.replace(value, e.handle)
        }
        return result
    }

    /** Masks every known value, then learns and masks the values of credential fields. The caller holds [lock]. */
    private fun maskConfigurationTextLocked(text: String): String {
        // Known values of any length are masked first; the field pass then skips values that
        // already became handles.
        val masked = maskAnyLength(text)
        return Regex("(?i)(\\b(?:password|passwd|pwd|uuid|psk|pre-shared-key|private-key|auth|token|secret|obfs-password|protocol-param)\\s*=\\s*)(\"(?:[^\"\\\\]|\\\\.)*\"|[^,\\r\\n]*)")
            .replace(masked) { match ->
                val raw = match.groupValues[2]
                // A quoted value is learned without its quotes, and its handle is put back
                // between the quotes. An unquoted value is trimmed.
                val quoted = raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\"")
                val value = if (quoted) {
                    raw.substring(1, raw.length - 1)
                } else {
                    raw.trim()
                }
                if (value.isEmpty() || value.startsWith("<secret:")) return@replace match.value
                val handle = learn(value, kindForField(match.groupValues[1]), value).handle
                match.groupValues[1] + if (quoted) "\"$handle\"" else handle
            }
    }

    /** The section named by a `[...]` header line, else [current]. */
    private fun sectionAfter(line: String, current: String): String {
        val trimmed = line.trim()
        // "[]" is not a header, because a name must lie between the brackets.
        if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length > 2) return trimmed.substring(1, trimmed.length - 1).trim()
        return current
    }

    /** Remembers the source of each line that masking turned into one holding a handle. */
    private fun rememberEmittedLines(source: String, emitted: String) {
        // Unchanged text has no handles to remember.
        if (emitted == source) return
        val sourceLines = source.split("\n")
        val emittedLines = emitted.split("\n")
        // Lines can only be paired back one to one.
        if (sourceLines.size != emittedLines.size) return
        // The signature comes from the masked lines. unmaskConfigurationTextChecked builds its
        // signature from the incoming lines, so a lookup matches only while the WireGuard servers
        // are the same.
        val wgServers = serversSignature(wireGuardServersInLines(emittedLines))
        var section = ""
        synchronized(memory) {
            for (index in emittedLines.indices) {
                // The section is updated first, so a header line counts as part of its own
                // section.
                section = sectionAfter(emittedLines[index], section)
                if (emittedLines[index] != sourceLines[index]) {
                    if (!emittedLines[index].contains("<secret:")) continue
                    // Once full, new lines are no longer remembered; the entries already stored
                    // stay.
                    if (memory.emittedLines.size >= MAXIMUM_EMITTED_LINES) break
                    memory.emittedLines[emittedKey(section, wgServers, emittedLines[index])] = sourceLines[index]
                }
            }
        }
    }

    private fun serversSignature(servers: Map<String, String>): String {
        // Sorted, so the same servers give the same string in any map order.
        return servers.keys.sorted().joinToString("\u001E") { name -> "$name=${servers[name]}" }
    }

    private fun wireGuardNameOf(section: String): String? {
        for (token in listOf("WireGuard ", "AmneziaWG ")) {
            if (section.startsWith(token, ignoreCase = true)) {
                return section.substring(token.length).trim().ifEmpty { null }
            }
        }
        return null
    }

    /** The server host of each WireGuard section in [lines], from its server line or else from the endpoint of its peer line. */
    private fun wireGuardServersInLines(lines: List<String>): Map<String, String> {
        // Without any WireGuard or AmneziaWG text there is nothing to scan.
        if (lines.none { it.contains("wireguard", true) || it.contains("amneziawg", true) }) return emptyMap()
        val servers = HashMap<String, String>()
        val pinned = HashSet<String>()
        var section = ""
        for (line in lines) {
            section = sectionAfter(line, section)
            val name = wireGuardNameOf(section) ?: continue
            val assignment = line.indexOf('=').takeIf { it >= 0 } ?: continue
            when (line.substring(0, assignment).trim().lowercase()) {
                "server" -> {
                    hostOfEndpoint(line.substring(assignment + 1))?.let {
                        servers[name] = it
                        pinned += name
                    }
                }
                "peer" -> {
                    // A server line always replaces a host taken from a peer, and "pinned" keeps a
                    // later peer from replacing it. Among peers, the first one wins.
                    if (name !in pinned && name !in servers) {
                        PEER_ENDPOINT.find(line.substring(assignment + 1))?.groupValues?.get(1)
                            ?.let { hostOfEndpoint(it) }?.let { servers[name] = it }
                    }
                }
            }
        }
        return servers
    }

    val secretCount: Int
        get() = synchronized(lock) { byValue.size }

    /** Masks [text] and remembers the source of every line that now holds a handle. */
    fun maskConfigurationText(text: String): String = synchronized(lock) {
        val masked = maskConfigurationTextLocked(text)
        // Both the source and the masked text are needed to pair their lines.
        rememberEmittedLines(text, masked)
        masked
    }

    /** Masks the strings inside [value]: a string under a secret [key] becomes a handle, any other has the known values of at least [FREE_TEXT_MINIMUM] characters replaced. */
    fun maskObject(value: Any?, key: String? = null): Any? = synchronized(lock) { when(value) {
        is String -> if (key != null && isSecretKey(key)) {
            if (value.isEmpty() || value.startsWith("<secret:")) value else {
                byValue[value]?.handle ?: learn(value, kindForField(key), key).handle
            }
        } else maskText(value, FREE_TEXT_MINIMUM)
        is Map<*, *> -> {
            // Keeps the key order, and passes each key down so that nested values are judged by
            // their own field name.
            val masked = LinkedHashMap<Any?, Any?>(value.size)
            for ((entryKey, entryValue) in value) {
                masked[entryKey] = maskObject(entryValue, entryKey?.toString())
            }
            masked
        }
        is Iterable<*> -> value.map { maskObject(it, key) }
        is Array<*> -> value.map { maskObject(it, key) }
        else -> value
    } }

    /** Replaces every known handle in [text] with its value, without any check. */
    fun unmaskConfigurationText(text: String): String = synchronized(lock) {
        var result = text
        // Handles are replaced in no set order, and no field or place is checked.
        for (entry in byHandle.values) {
            result = result.replace(entry.handle, entry.value)
        }
        result
    }

    /** Replaces the handles in [text] line by line: a remembered line gets its source back, any other is checked by [unmaskLine]. */
    fun unmaskConfigurationTextChecked(text: String): UnmaskResult {
        synchronized(lock) {
            // Text without handles is returned unchanged.
            if (!text.contains("<secret:")) return UnmaskResult(text, null)
            val lines = text.split("\n")
            val wgServers = wireGuardServersInLines(lines)
            val signature = serversSignature(wgServers)
            val output = ArrayList<String>(lines.size)
            var section = ""
            var lineNumber = 0
            for (line in lines) {
                lineNumber++
                section = sectionAfter(line, section)
                if (!line.contains("<secret:")) {
                    output.add(line)
                    continue
                }
                // A remembered line must match on section, WireGuard servers signature and the
                // exact masked text; it is then given back as its source line and skips the checks
                // of unmaskLine.
                val remembered = synchronized(memory) { memory.emittedLines[emittedKey(section, signature, line)] }
                if (remembered != null) {
                    output.add(remembered)
                    continue
                }
                val unmasked = unmaskLine(line, lineNumber, section, wgServers)
                // The first line that fails stops the whole text; nothing partly unmasked is
                // returned.
                if (unmasked.error != null) return UnmaskResult(null, unmasked.error)
                output.add(unmasked.text!!)
            }
            return UnmaskResult(output.joinToString("\n"), null)
        }
    }

    private fun kindForField(key: String): String {
        return when {
            // The order decides overlapping names: "obfs-password" gives "password" and
            // "private-key" gives "key"; a name matching none is taken as a password.
            key.contains("password", true) || key.contains("passwd", true) -> "password"
            key.contains("uuid", true) -> "uuid"
            key.contains("key", true) -> "key"
            key.contains("token", true) || key.contains("secret", true) -> "token"
            else -> "password"
        }
    }

    /** Returns the entry of [value], learning it and keeping it in the configuration's memory while there is room. */
    private fun learn(value: String, kind: String, endpoint: String): Entry {
        // An existing entry is returned unchanged, whatever kind or endpoint is passed.
        byValue[value]?.let { return it }
        val learned = Entry(value, handleFor(kind, value), kind, endpoint)
        byValue[value] = learned
        byHandle[learned.handle] = learned
        synchronized(memory) {
            // When memory is full, the value is still masked by this masker but not shared with
            // others; putIfAbsent keeps the first entry stored for a value.
            if (memory.learned.size < MAXIMUM_LEARNED) memory.learned.putIfAbsent(value, learned)
        }
        return learned
    }

    /** The server field of a policy line (`name = type, server, port, ...`). */
    private fun policyServerOfLine(line: String): String? {
        val params = line.substringAfter('=', "").trim()
        // A line with no '=' has no parameters.
        if (params.isNotEmpty() == false) return null
        val parts = params.split(',').map { it.trim() }
        if (parts.size < 3) return null
        // "p = SS, host.example, 443" gives "host.example".
        return parts[1].ifEmpty { null }
    }

    companion object {
        /** Shortest known value replaced inside free text. */
        private const val FREE_TEXT_MINIMUM = 8

        /** Most lines remembered in a configuration's memory. */
        private const val MAXIMUM_EMITTED_LINES = 20000

        /** Most credentials learned into a configuration's memory. */
        private const val MAXIMUM_LEARNED = 20000

        private val HANDLE_PATTERN = Regex("<secret:[^>]+>")

        private val PEER_ENDPOINT = Regex("""(?i)\bendpoint\s*=\s*([^,)\s]+)""")

        /** Random key of this process, mixed into every handle digest. */
        private val PROCESS_KEY = ByteArray(32).also { SecureRandom().nextBytes(it) }

        /** The memory of each configuration, dropped together with it. */
        private val memories = WeakHashMap<KLConfiguration, Memory>()

        /** A masker sharing the memory of [configuration]; without a configuration it gets a fresh memory. */
        fun maskerForConfiguration(configuration: KLConfiguration?): KLMCPSecretMasker {
            // Without a configuration the memory is not shared, so nothing learned is seen by
            // another masker.
            val memory = configuration?.let { synchronized(memories) { memories.getOrPut(it) { Memory() } } }
                ?: Memory()
            return KLMCPSecretMasker(configuration, memory)
        }
    }

    /** The unmasked text, or the error that stopped unmasking. */
    data class UnmaskResult(val text: String?, val error: String?)
}
