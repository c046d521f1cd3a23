/*
 * Converts proxy share links, given one at a time or as a downloaded subscription body, into
 * policy lines and KLPolicy objects. Each link is matched to a scheme and parsed by a
 * scheme-specific parser into a map of proxy keys. KLProviderPayloadConverter then turns the map
 * into a line, and KLPolicy builds the policy from that line. A LinkPort made for each link
 * records the first reason the link is refused, and once it is set the remaining parsers in the
 * chain are skipped. Parser warnings travel inside the proxy map under a reserved key and are
 * moved into the caller's notes before conversion.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyParseException
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.Base64

// ABOUTME: Turns a v2rayN / Shadowrocket share link into a Chute policy line.
// ABOUTME: Supports vmess, vless, trojan, ss, ssr, hysteria2, tuic, anytls, socks5, ssh.

object KLShareLinkImporter {

    /**
     * Overloaded so Java callers can leave out the flag. A failure comes back as errors with no
     * policy, and any warnings gathered up to that point are kept.
     */
    @JvmOverloads
    fun importShareLink(link: String, allowEmptyPassword: Boolean = false): KLShareLinkResult {
        val notes = mutableListOf<String>()
        // allowEmptyPassword is passed as LinkPort.required. When it is true, a link that names no
        // server port is refused instead of being given a default port.
        val port = LinkPort(required = allowEmptyPassword)
        val line = policyLineForLink(link, notes, port)
        if (line == null) {
            val scheme = schemeOf(link)
            // A recorded refusal with a known scheme gives a specific reason. Otherwise
            // errorMessageForLink picks a generic message.
            val policyProblem = port.problem
            val helpString = if (policyProblem != null && scheme != null) {
                "The $scheme:// link cannot be used: $policyProblem."
            } else {
                errorMessageForLink(link)
            }
            return KLShareLinkResult(warnings = notes, errors = listOf(helpString))
        }

        // A KLPolicyParseException supplies the reason shown to the user. Any other exception
        // leaves policy null and falls back to the generic conversion message.
        var policy: KLPolicy? = null
        var policyError: String? = null
        try {
            policy = KLPolicy(line)
        } catch (ex: KLPolicyParseException) {
            policyError = ex.message
        } catch (_: Exception) {
        }
        if (policy == null) {
            val scheme = schemeOf(link)
            val helpString = if (!policyError.isNullOrEmpty() && scheme != null) {
                "The $scheme:// link cannot be used: $policyError."
            } else {
                "The share link was converted but the result is not a valid policy."
            }
            return KLShareLinkResult(warnings = notes, errors = listOf(helpString))
        }

        // Runs only once a policy exists, because the unhonoured-option check inspects the built
        // policy.
        noteOptionsNotHonoured(policy, link, notes)
        // On success the result holds exactly one policy and its matching line, plus any notes.
        return KLShareLinkResult(listOf(policy), listOf(line), notes)
    }

    /**
     * Converts each supported share link in a downloaded subscription body
     * into single-proxy policy text.
     */
    @Throws(IOException::class)
    fun importShareLinkList(text: String): KLShareLinkResult {
        val links = shareLinksFromPayload(text)
        val notes = mutableListOf<String>()
        // Unsupported schemes are counted separately from the links that will be converted, so a
        // mixed body still reports them even when conversion succeeds.
        val skipped = unsupportedSchemesInPayload(text)
        if (skipped.isNotEmpty()) {
            notes.add("Links of a kind Chute does not import were skipped: " + skipped.joinToString(", "))
        }
        if (links.isEmpty()) {
            return KLShareLinkResult(
                warnings = notes,
                errors = listOf("No share links were found in the downloaded content."),
            )
        }
        val policies = mutableListOf<KLPolicy>()
        val policyLines = mutableListOf<String>()
        // Insertion-ordered set of the names already used in this list. lineByDeduplicatingNameIn
        // both checks it and adds to it.
        val seenNames = linkedSetOf<String>()
        for (link in links) {
            // Each link gets a fresh LinkPort with required false, so a missing port falls back to
            // the type's default and one link's refusal never carries over to the next. A failing
            // link becomes a note, not an error.
            val line = policyLineForLink(link, notes, LinkPort(false))
            if (line == null) {
                notes.add(errorMessageForLink(link))
                continue
            }
            // Repeated proxy names are renamed so each policy stays distinct.
            val unique = lineByDeduplicatingNameIn(line, seenNames)
            // Any exception from KLPolicy drops only this link. The deduplicated line, not the
            // original, is the one that gets stored.
            val policy = try {
                KLPolicy(unique)
            } catch (_: Exception) {
                null
            }
            if (policy == null) {
                notes.add(errorMessageForLink(link))
                continue
            }
            noteOptionsNotHonoured(policy, link, notes)
            policies.add(policy)
            policyLines.add(unique)
        }
        // Errors are returned only when no link converted. With partial success the good policies
        // are returned and the failures stay in notes.
        if (policies.isEmpty()) {
            return KLShareLinkResult(
                warnings = notes,
                errors = listOf("None of the share links in the downloaded content could be converted."),
            )
        }
        return KLShareLinkResult(policies, policyLines, notes)
    }

    /** Whether the string is recognised as a supported share link. */
    fun isShareLink(link: String?): Boolean = schemeOf(link) != null

    /**
     * Refusal record for one link. refuse keeps only the first problem, so a later fallback parser
     * cannot overwrite the reason given to the user. required makes the parsers refuse a link that
     * has no port instead of applying a default.
     */
    class LinkPort(val required: Boolean) {
        var problem: String? = null
            private set
        fun refuse(problem: String) {
            if (this.problem == null) this.problem = problem
        }
    }

    /** Builds a policy line for one share link; notes collect the link's warnings. */
    private fun policyLineForLink(
        link: String,
        notes: MutableList<String>,
        port: LinkPort,
    ): String? {
        val scheme = schemeOf(link) ?: return null
        val trimmed = link.trim()
        val bodyStart = scheme.length + 3
        val body = trimmed.substring(bodyStart)

        // Parsers are tried in order, and each returns null when the body is not its shape. vmess
        // tries the base64 JSON form, then the base64 method:uuid@host:port form, then the URL
        // form; vless skips the JSON form. unlessRefused ends the chain once any parser has
        // refused the link, so a later parser's plain null cannot hide a port error.
        val proxy: Map<String, Any?>? = when (scheme) {
            "vmess" -> proxyFromVMessBody(body, port)
                ?: unlessRefused(port) { proxyFromShadowrocketBody(body, "vmess", port) }
                ?: unlessRefused(port) { proxyFromStandardBody(body, scheme, port) }
            "vless" -> proxyFromShadowrocketBody(body, "vless", port)
                ?: unlessRefused(port) { proxyFromStandardBody(body, scheme, port) }
            "ss" -> proxyFromShadowsocksBody(body, port)
            "ssr" -> proxyFromSSRBody(body, port)
            else -> proxyFromStandardBody(body, scheme, port)
        }
        if (proxy == null) return null

        // Each parser warning is copied to notes with the scheme as a prefix, for example 'vless:
        // extra: not valid JSON and was dropped'.
        val internalFlag = proxy[LINK_WARNINGS_KEY]
        val warnings = internalFlag as? List<*>
        var proxyForLine = proxy
        if (warnings != null) {
            for (w in warnings) {
                notes.add("$scheme: $w")
            }
            // The key is removed from a copy, so it never reaches the converter as a proxy option
            // and the parser's own map is left as it was.
            val cleaned = proxy.toMutableMap()
            cleaned.remove(LINK_WARNINGS_KEY)
            proxyForLine = cleaned
        }
        // The alias is passed as written, for example 'hy2' rather than 'hysteria2', while the
        // map's type field holds the canonical type.
        return KLProviderPayloadConverter.proxyLineForMihomoProxy(proxyForLine, scheme, notes)
    }

    /** Runs [parse] unless the port was refused, in which case the link dies. */
    private inline fun unlessRefused(
        port: LinkPort,
        parse: () -> Map<String, Any?>?,
    ): Map<String, Any?>? {
        // This checks problem rather than required, so a refusal from an earlier parser, such as a
        // port outside range, ends the link even when required is false.
        if (port.problem != null) {
            return null
        }
        return parse()
    }

    // --- scheme handling ---------------------------------------------

    // Link schemes and aliases mapped to their proxy type.
    private val schemeTypes: Map<String, String> = mapOf(
        "ss" to "ss",
        "ssr" to "ssr",
        "vmess" to "vmess",
        "vless" to "vless",
        "trojan" to "trojan",
        "hysteria2" to "hysteria2",
        "hy2" to "hysteria2",
        "tuic" to "tuic",
        "anytls" to "anytls",
        "socks5" to "socks5",
        "socks" to "socks5",
        "ssh" to "ssh",
    )

    /** The supported-alias the string reads as, or null. */
    private fun schemeOf(link: String?): String? {
        if (link == null) return null
        val trimmed = link.trim()
        val separator = trimmed.indexOf("://")
        if (separator <= 0) return null
        val scheme = trimmed.substring(0, separator).lowercase()
        if (scheme !in schemeTypes) return null
        if (trimmed.length <= separator + 3) return null
        return scheme
    }

    /** Shareable lines of a downloaded body, raw or base64-encoded. */
    @Throws(IOException::class)
    private fun shareLinksFromPayload(text: String): List<String> {
        val source = text.trim()
        // A blank body yields an empty list without any attempt to decode it.
        if (source.isEmpty()) return emptyList()
        // Plain text takes priority: base64 decoding is tried only when no line of the raw body is
        // a share link.
        shareLinksFromLines(source).let { if (it.isNotEmpty()) return it }
        // All whitespace, including line breaks that wrap a long base64 body, is removed before
        // decoding. A body that does not decode yields no links.
        val decoded = base64Decode(source.filterNot { it.isWhitespace() }) ?: return emptyList()
        return shareLinksFromLines(decoded)
    }

    /**
     * Splitting on both '\n' and '\r' turns each CRLF into an extra empty line, and the filter
     * drops it along with any text that is not a link.
     */
    private fun shareLinksFromLines(text: String): List<String> =
        text.split('\n', '\r').map { it.trim() }.filter { isShareLink(it) }

    /** Scheme families present in the body that are not supported share-link aliases. */
    @Throws(IOException::class)
    private fun unsupportedSchemesInPayload(text: String): List<String> {
        var source = text.trim()
        // The body is decoded the same way as in shareLinksFromPayload, so both functions see the
        // same lines.
        if (shareLinksFromLines(source).isEmpty()) {
            base64Decode(source.filterNot { it.isWhitespace() })?.let { source = it }
        }
        // Matches, at the start of a line, a scheme token that begins with a letter, followed by
        // '://' and at least one non-space character.
        val pattern = Regex("^([a-zA-Z][a-zA-Z0-9+.-]*)://\\S")
        val counts = mutableMapOf<String, Int>()
        for (line in source.split('\n', '\r')) {
            val trimmed = line.trim()
            val scheme = pattern.find(trimmed)?.groupValues?.get(1)?.lowercase() ?: continue
            // Supported links and web URLs are skipped, so only unknown schemes are counted.
            if (isShareLink(trimmed)) continue
            if (scheme == "http" || scheme == "https") continue
            counts[scheme] = (counts[scheme] ?: 0) + 1
        }
        return counts.keys.map { "$it:// (${counts[it]})" }
    }

    // --- parsers -------------------------------------------------------

    private fun defaultPortForType(type: String): Int {
        // Used only when a link omits the port and the link is not required to carry one.
        if (type == "socks5") return 1080
        if (type == "ssh") return 22
        return 443
    }

    /**
     * Refusal reasons passed to LinkPort.refuse. importShareLink places them in 'The <scheme>://
     * link cannot be used: <reason>.'
     */
    private const val NO_PORT = "the link names no server port"
    private const val PORT_OUTSIDE_RANGE = "the server port is outside 1-65535"

    private fun proxyFromStandardBody(body: String, scheme: String, port: LinkPort): Map<String, Any?>? {
        val type = schemeTypes[scheme] ?: return null

        val fragmentSplit = body.indexOf('#')
        val fragment: String?
        val beforeFragment: String
        if (fragmentSplit >= 0) {
            fragment = percentDecode(body.substring(fragmentSplit + 1))
            beforeFragment = body.substring(0, fragmentSplit)
        } else {
            fragment = null
            beforeFragment = body
        }

        val querySplit = beforeFragment.indexOf('?')
        val params: Map<String, String>
        val mainPart: String
        if (querySplit >= 0) {
            params = queryParameters(beforeFragment.substring(querySplit + 1))
            mainPart = beforeFragment.substring(0, querySplit)
        } else {
            params = emptyMap()
            mainPart = beforeFragment
        }

        val atIndex = mainPart.lastIndexOf('@')
        val credential: String?
        val hostPort: String
        if (atIndex >= 0) {
            credential = mainPart.substring(0, atIndex)
            hostPort = mainPart.substring(atIndex + 1)
        } else {
            credential = null
            hostPort = mainPart
        }

        // vless and vmess carry their UUID in the credential, so the link cannot be built without
        // one.
        if (credential == null && (type == "vless" || type == "vmess")) return null

        val hp = splitHostPort(hostPort, defaultPortForType(type), port) ?: return null
        val (server, portNumber) = hp.first to hp.second

        val proxy = mutableMapOf<String, Any?>()
        proxy["type"] = type
        proxy["server"] = server
        proxy["port"] = portNumber
        // The fragment was percent-decoded before sanitizing, so '#HK%20Fast' names the proxy 'HK
        // Fast'. An absent or empty fragment falls back to server:port.
        proxy["name"] = sanitizedName(fragment, server, portNumber)

        // applyCredentials returns false for a missing or malformed credential, and that discards
        // the whole link. applyQuery runs only after it succeeds.
        if (!applyCredentials(credential, proxy, type)) return null
        applyQuery(params, proxy, type)

        if (type == "hysteria2") {
            // A port-hopping spec comes from mport, or from a port slot
            // that holds a comma list or a range.
            val portSlot = hostPort.lastIndexOf(':')
                .takeIf { it >= 0 }?.let { hostPort.substring(it + 1) } ?: ""
            val spec = params["mport"].takeIf { !it.isNullOrEmpty() }
                ?: portSlot.takeIf { it.contains(',') || it.contains('-') }
            if (!spec.isNullOrEmpty()) {
                proxy["ports"] = spec
            }
        }
        return proxy
    }

    /**
     * Base64-decodes the body, with its fragment dropped, into
     * host:port:protocol:method:obfs:password plus an optional '/?' query whose values are
     * themselves base64. The link needs six fields, a host and a non-empty decoded password. The
     * port must start with a number in 1-65535, or the link is refused with PORT_OUTSIDE_RANGE.
     */
    private fun proxyFromSSRBody(body: String, port: LinkPort): Map<String, Any?>? {
        // ssr://host:port:protocol:method:obfs:base64(password)
        //        /?obfsparam=&protoparam=&remarks=&group=
        val payload = body.substringBefore('#', body)
        val encoded = base64Decode(payload) ?: return null
        val halves = encoded.split("/?", limit = 2)
        val authority = halves[0]
        // Without brackets, any extra colons are taken to belong to the host.
        val fields: MutableList<String> = if (authority.startsWith("[")) {
            val end = authority.indexOf(']')
            if (end < 0) return null
            val host = authority.substring(1, end)
            val rest = authority.substring(end + 1).removePrefix(":")
            val tail = rest.split(":").toMutableList()
            tail.add(0, host)
            tail
        } else {
            val all = authority.split(":")
            // For example, '::1:8388:origin:aes-256-cfb:plain:PW' splits into eight parts. The
            // first three rejoin as host '::1', and the last five stay as port through password.
            if (all.size > 6) {
                mutableListOf(all.subList(0, all.size - 5).joinToString(":"))
                    .plus(all.subList(all.size - 5, all.size))
                    .toMutableList()
            } else {
                all.toMutableList()
            }
        }
        if (fields.size != 6) return null
        // A password field that fails to decode becomes empty, and the next line then rejects the
        // link.
        val password = base64Decode(fields[5]) ?: ""
        if (fields[0].isEmpty() || password.isEmpty()) return null
        val portNumber = leadingPort(fields[1]) ?: run {
            port.refuse(PORT_OUTSIDE_RANGE)
            return null
        }

        val params = if (halves.size > 1) queryParameters(halves[1]) else emptyMap()
        // Each query value is base64-decoded. A missing, empty or undecodable value reads as
        // empty, and empty values are left out of the map.
        fun param(key: String): String = params[key]?.takeIf { it.isNotEmpty() }
            ?.let { base64Decode(it) } ?: ""

        val proxy = mutableMapOf<String, Any?>()
        proxy["type"] = "ssr"
        proxy["server"] = fields[0]
        proxy["port"] = portNumber
        proxy["protocol"] = fields[2]
        proxy["cipher"] = fields[3]
        proxy["obfs"] = fields[4]
        proxy["password"] = password
        param("obfsparam").takeIf { it.isNotEmpty() }?.let { proxy["obfs-param"] = it }
        param("protoparam").takeIf { it.isNotEmpty() }?.let { proxy["protocol-param"] = it }
        // remarks is the only source of the name here; without it, the name is server:port.
        proxy["name"] = sanitizedName(param("remarks"), fields[0], portNumber)
        return proxy
    }

    /**
     * Accepts three shapes: userinfo with a plain percent-decoded 'method:password', userinfo as
     * base64 of 'method:password', and the whole 'method:password@host:port' as base64. The
     * credential is split at its first ':', so a password may contain colons. Method and password
     * must both be non-empty, and a missing port defaults to 8388 unless required.
     */
    private fun proxyFromShadowsocksBody(body: String, port: LinkPort): Map<String, Any?>? {
        val fragmentSplit = body.indexOf('#')
        val fragment = if (fragmentSplit >= 0) percentDecode(body.substring(fragmentSplit + 1)) else null
        val withoutFragment = if (fragmentSplit >= 0) body.substring(0, fragmentSplit) else body

        val querySplit = withoutFragment.indexOf('?')
        val params = if (querySplit >= 0) queryParameters(withoutFragment.substring(querySplit + 1)) else emptyMap()
        val mainPart = if (querySplit >= 0) withoutFragment.substring(0, querySplit) else withoutFragment

        val atIndex = mainPart.lastIndexOf('@')
        val credential: String
        val hostPort: String
        if (atIndex >= 0) {
            val raw = percentDecode(mainPart.substring(0, atIndex))
            // A raw credential that contains ':' is taken as plain text. Otherwise it must decode
            // as base64, or the link is dropped.
            credential = if (raw.contains(':')) raw else base64Decode(raw) ?: return null
            hostPort = mainPart.substring(atIndex + 1)
        } else {
            val decoded = base64Decode(mainPart) ?: return null
            // The split uses the last '@', so a password that contains '@' stays whole inside the
            // decoded text.
            val at = decoded.lastIndexOf('@')
            if (at < 0) return null
            credential = decoded.substring(0, at)
            hostPort = decoded.substring(at + 1)
        }

        val colon = credential.indexOf(':')
        if (colon < 0) return null
        val method = credential.substring(0, colon)
        val password = credential.substring(colon + 1)
        if (method.isEmpty() || password.isEmpty()) return null

        val hp = splitHostPort(hostPort, 8388, port) ?: return null
        val server = hp.first
        val portNumber = hp.second

        val proxy = mutableMapOf<String, Any?>()
        proxy["type"] = "ss"
        proxy["server"] = server
        proxy["port"] = portNumber
        proxy["cipher"] = method
        proxy["password"] = password
        proxy["name"] = sanitizedName(fragment, server, portNumber)

        // The plugin value is split on ';'. The first segment names the plugin and the rest are
        // options. For example, 'obfs-local;obfs=http;obfs-host=h;tfo' gives plugin 'obfs-local'
        // with options mode=http, host=h and tfo=true.
        val plugin = params["plugin"].orEmpty()
        if (plugin.isNotEmpty()) {
            val segments = plugin.split(';')
            proxy["plugin"] = segments.first()
            val pluginOptions = mutableMapOf<String, Any?>()
            for (segment in segments.drop(1)) {
                val eq = segment.indexOf('=')
                if (eq < 0) {
                    pluginOptions[segment] = true
                } else {
                    val k = segment.substring(0, eq)
                    val v = segment.substring(eq + 1)
                    val key = when (k) {
                        "obfs" -> "mode"
                        "obfs-host" -> "host"
                        else -> k
                    }
                    pluginOptions[key] = v
                }
            }
            if (pluginOptions.isNotEmpty()) proxy["plugin-opts"] = pluginOptions
        }
        return proxy
    }

    // --- Shadowrocket shapes ------------------------------------------

    /** Shadowrocket's base64 shape of vmess and vless links. */
    private fun proxyFromShadowrocketBody(body: String, type: String, port: LinkPort): Map<String, Any?>? {
        // Handles a body whose part before '?' and '#' is base64 of 'method:uuid@host:port'. A
        // main part that already contains '@', or is empty, returns null so the caller falls
        // through to the URL parser. The method ends at the first ':' and the UUID runs to the
        // last '@'. The body is rejected if its first ':' comes after that '@' or if the UUID is
        // empty.
        val fragmentSplit = body.indexOf('#')
        val fragment = if (fragmentSplit >= 0) percentDecode(body.substring(fragmentSplit + 1)) else null
        val withoutFragment = if (fragmentSplit >= 0) body.substring(0, fragmentSplit) else body

        val querySplit = withoutFragment.indexOf('?')
        val params = if (querySplit >= 0) queryParameters(withoutFragment.substring(querySplit + 1)) else emptyMap()
        val mainPart = if (querySplit >= 0) withoutFragment.substring(0, querySplit) else withoutFragment

        // Base64 shape: base64(method:uuid@host:port), with the query and
        // fragment left outside the encoded part.
        val segment = mainPart
        if (!segment.contains('@') && segment.isNotEmpty()) {
            val inner = base64Decode(segment) ?: return null
            val at0 = inner.lastIndexOf('@')
            val colon0 = inner.indexOf(':')
            if (at0 < 0 || colon0 < 0 || colon0 > at0) return null
            val method0 = inner.substring(0, colon0)
            val uuid0 = inner.substring(colon0 + 1, at0)
            if (uuid0.isEmpty()) return null
            val hp = splitHostPort(inner.substring(at0 + 1), 443, port) ?: return null
            val (server, portNumber) = hp
            val proxy0 = mutableMapOf<String, Any?>()
            proxy0["type"] = type
            proxy0["server"] = server
            proxy0["port"] = portNumber
            proxy0["uuid"] = uuid0
            // A non-empty remarks parameter outranks the fragment as the name.
            proxy0["name"] = sanitizedName(params["remarks"]?.takeIf { it.isNotEmpty() } ?: fragment, server, portNumber)
            // Only vmess keeps the method, and an empty method or 'none' is treated as absent.
            if (type == "vmess" && method0.isNotEmpty() && method0 != "none") proxy0["cipher"] = method0
            // alterId is read with leadingPort, so only values from 1 to 65535 count. Anything
            // else, including a missing value, reads as 0 and is left out.
            val alterId0 = leadingPort(params["alterId"] ?: "") ?: 0
            if (type == "vmess" && alterId0 > 0) proxy0["alterId"] = alterId0
            if (isTruthy(params["tls"])) proxy0["tls"] = true
            (params["peer"])?.takeIf { it.isNotEmpty() }?.let { proxy0["servername"] = it }
            if (isTruthy(params["allowInsecure"])) proxy0["skip-cert-verify"] = true
            // In this form obfs names the transport, and obfsParam carries its host, either as a
            // bare host or as a JSON object of headers.
            val net = (params["obfs"] ?: "").lowercase()
            val host = params["obfsParam"] ?: ""
            when {
                net == "websocket" || net == "ws" -> {
                    proxy0["network"] = "ws"
                    val wsOptions = mutableMapOf<String, Any?>()
                    (params["path"])?.takeIf { it.isNotEmpty() }?.let { wsOptions["path"] = it }
                    if (host.isNotEmpty()) {
                        // A JSON object of headers is used as given, flattened by jsonObjectAsMap.
                        // Text that starts with '{' but does not parse as an object falls back to
                        // a single Host header holding the raw text.
                        val parsed = if (host.startsWith("{")) {
                            try {
                                val o = JsonParser.parseString(host)
                                if (o is JsonObject) jsonObjectAsMap(o) else null
                            } catch (_: Exception) { null }
                        } else null
                        wsOptions["headers"] = parsed ?: mapOf("Host" to host)
                    }
                    proxy0["ws-opts"] = wsOptions
                    // When TLS is on and no peer was given, a bare host value also becomes the TLS
                    // server name. A JSON header set is never used this way.
                    if (proxy0["tls"] != null && proxy0["servername"] == null
                        && host.isNotEmpty() && !host.startsWith("{")
                    ) {
                        proxy0["servername"] = host
                    }
                }
                net == "grpc" -> {
                    proxy0["network"] = "grpc"
                    (params["path"])?.takeIf { it.isNotEmpty() }?.let {
                        proxy0["grpc-opts"] = mapOf("grpc-service-name" to it)
                    }
                }
                // Any other non-empty obfs value except 'none' is passed on as the network name.
                net.isNotEmpty() && net != "none" -> {
                    proxy0["network"] = net
                }
            }
            if (type == "vless") {
                (params["pbk"])?.takeIf { it.isNotEmpty() }?.let {
                    proxy0["tls"] = true
                    val reality = mutableMapOf<String, Any?>()
                    reality["public-key"] = it
                    (params["sid"])?.takeIf { s -> s.isNotEmpty() }?.let { s -> reality["short-id"] = s }
                    proxy0["reality-opts"] = reality
                }
                // xtls values '2' and '1' map to flow names; any other value sets no flow.
                when (params["xtls"]) {
                    "2" -> proxy0["flow"] = "xtls-rprx-vision"
                    "1" -> proxy0["flow"] = "xtls-rprx-direct"
                    else -> {}
                }
            }
            return proxy0
        }
        return null
    }

    // --- VMess v2rayN JSON -------------------------------------------

    private fun proxyFromVMessBody(body: String, port: LinkPort): Map<String, Any?>? {
        // Parses the base64 JSON object form, ignoring the '#' fragment because the name comes
        // from ps. Returns null when the text is not base64 or not a JSON object, so the caller
        // can try the next form.
        val fragmentSplit = body.indexOf('#')
        val encoded = if (fragmentSplit >= 0) body.substring(0, fragmentSplit) else body
        val decoded = base64Decode(encoded) ?: return null
        val root = try {
            val parsed = JsonParser.parseString(decoded)
            if (parsed is JsonObject) parsed else return null
        } catch (_: Exception) {
            return null
        }

        val server = stringValue(root["add"])
        // A port value that is present must start with a number in 1-65535, or the link is refused
        // with PORT_OUTSIDE_RANGE. An absent or empty port is refused with NO_PORT when required,
        // and otherwise becomes 443. Numeric JSON ports arrive as JsonPrimitive, so stringValue
        // reads them as text.
        val portResult: Int = run {
            val portText = stringValue(root["port"])
            if (portText.isNotEmpty()) {
                leadingPort(portText) ?: run { port.refuse(PORT_OUTSIDE_RANGE); return null }
            } else {
                if (port.required) { port.refuse(NO_PORT); return null }
                443
            }
        }
        val portNumber = portResult
        val uuid = stringValue(root["id"])
        // This check comes after the port, so a bad port is refused even when server or id is also
        // missing.
        if (server.isEmpty() || uuid.isEmpty()) return null

        val proxy = mutableMapOf<String, Any?>()
        proxy["type"] = "vmess"
        proxy["server"] = server
        proxy["port"] = portNumber
        proxy["uuid"] = uuid
        proxy["name"] = sanitizedName(stringValue(root["ps"]), server, portNumber)
        val cipher = stringValue(root["scy"])
        if (cipher.isNotEmpty()) proxy["cipher"] = cipher
        // integerValue falls back to 0 for text that is zero or not an integer, so alterId is set
        // only when it is positive.
        val aidValue = integerValue(root["aid"], 0)
        if (aidValue > 0) proxy["alterId"] = aidValue

        // tls may be a boolean, a number or text. true, any non-zero number, or 'tls' in any case
        // turns it on: "tls": 1 and "tls": "TLS" both enable TLS, while "tls": "" does not.
        val tlsValue = root["tls"]
        val tls = if (tlsValue is JsonPrimitive) {
            when {
                tlsValue.isBoolean -> tlsValue.asBoolean
                tlsValue.isNumber -> tlsValue.asDouble != 0.0
                else -> stringValue(tlsValue).lowercase() == "tls"
            }
        } else {
            stringValue(tlsValue).lowercase() == "tls"
        }
        if (tls) {
            proxy["tls"] = true
        }
        if (isTruthy(stringValue(root["insecure"])) || isTruthy(stringValue(root["allowInsecure"]))) {
            proxy["skip-cert-verify"] = true
        }
        // sni wins. The host header becomes the server name only when TLS is on, so a host header
        // on a plain link is not used as a server name.
        val sni = stringValue(root["sni"])
        val hostHeader = stringValue(root["host"])
        if (sni.isNotEmpty()) {
            proxy["servername"] = sni
        } else if (tls && hostHeader.isNotEmpty()) {
            proxy["servername"] = hostHeader
        }
        val alpn = stringValue(root["alpn"])
        if (alpn.isNotEmpty()) {
            // alpn is a comma list, and each entry is kept exactly as written, spaces included.
            proxy["alpn"] = alpn.split(",")
        }
        stringValue(root["fp"]).takeIf { it.isNotEmpty() }?.let { proxy["client-fingerprint"] = it }

        when (stringValue(root["net"]).lowercase()) {
            "ws" -> {
                proxy["network"] = "ws"
                val wsOptions = mutableMapOf<String, Any?>()
                stringValue(root["path"]).takeIf { it.isNotEmpty() }?.let { wsOptions["path"] = it }
                if (hostHeader.isNotEmpty()) {
                    wsOptions["headers"] = mapOf("Host" to hostHeader)
                }
                proxy["ws-opts"] = wsOptions
            }
            "tcp" -> {
                // tcp with type http selects the HTTP header disguise; plain tcp sets no network.
                if (stringValue(root["type"]).lowercase() == "http") {
                    proxy["network"] = "http"
                }
            }
            "grpc" -> {
                proxy["network"] = "grpc"
                val grpcOptions = mutableMapOf<String, Any?>()
                val service = stringValue(root["path"])
                if (service.isNotEmpty()) {
                    grpcOptions["grpc-service-name"] = service
                }
                // type 'multi' turns on gRPC multi mode, and path is used as the service name.
                if (stringValue(root["type"]).lowercase() == "multi") {
                    grpcOptions["grpc-multi-mode"] = true
                }
                if (grpcOptions.isNotEmpty()) proxy["grpc-opts"] = grpcOptions
            }
            "xhttp", "splithttp" -> {
                proxy["network"] = "xhttp"
                val xhttpOptions = mutableMapOf<String, Any?>()
                stringValue(root["path"]).takeIf { it.isNotEmpty() }?.let { xhttpOptions["path"] = it }
                if (hostHeader.isNotEmpty()) xhttpOptions["host"] = hostHeader
                // mode wins. When it is empty, a type value naming one of the four xhttp modes is
                // used instead, and any other type value is ignored.
                val mode = stringValue(root["mode"]).lowercase().ifEmpty {
                    val legacyType = stringValue(root["type"]).lowercase()
                    if (legacyType in setOf("auto", "packet-up", "stream-up", "stream-one")) legacyType else ""
                }
                if (mode.isNotEmpty()) xhttpOptions["mode"] = mode
                proxy["xhttp-opts"] = xhttpOptions
            }
            else -> {
                // Any other transport name is passed through as given, and an empty one sets
                // nothing.
                val net = stringValue(root["net"]).lowercase()
                if (net.isNotEmpty()) proxy["network"] = net
            }
        }
        return proxy
    }

    // --- helpers --------------------------------------------------------

    private fun applyCredentials(credential: String?, proxy: MutableMap<String, Any?>, type: String): Boolean {
        // Puts the credential under the fields each type needs, and returns false when the link
        // cannot be used without it. vless and vmess need a UUID, while trojan, anytls and
        // hysteria2 need a password; both are percent-decoded. tuic needs 'uuid:password', split
        // at the first ':'.
        when (type) {
            "vless", "vmess" -> {
                val value = percentDecode(credential)
                if (value.isEmpty()) return false
                proxy["uuid"] = value
            }
            "trojan", "anytls", "hysteria2" -> {
                val value = percentDecode(credential)
                if (value.isEmpty()) return false
                proxy["password"] = value
            }
            "tuic" -> {
                if (credential.isNullOrEmpty()) return false
                val colon = credential.indexOf(':')
                if (colon < 0) return false
                proxy["uuid"] = percentDecode(credential.substring(0, colon))
                proxy["password"] = percentDecode(credential.substring(colon + 1))
            }
            "socks5", "ssh" -> {
                // socks5 may go without a credential; ssh may not.
                if (credential.isNullOrEmpty()) return type != "ssh"
                // A credential with no ':' is tried as base64, and the decoded text is used only
                // when it contains ':'. Otherwise the raw text becomes the username, with no
                // password.
                val userinfo = if (credential.indexOf(':') < 0) {
                    // The whole userinfo may be base64-encoded.
                    base64Decode(credential)?.takeIf { it.indexOf(':') >= 0 } ?: credential
                } else {
                    credential
                }
                val colon = userinfo.indexOf(':')
                if (colon < 0) {
                    proxy["username"] = percentDecode(userinfo)
                } else {
                    proxy["username"] = percentDecode(userinfo.substring(0, colon))
                    proxy["password"] = percentDecode(userinfo.substring(colon + 1))
                }
            }
            else -> {}
        }
        return true
    }

    /**
     * Copies the query parameters that apply to the type into the proxy map, and reports values
     * the map cannot carry through note. tlsLike is true for links whose security is tls or xtls,
     * and for the types that always use TLS.
     */
    private fun applyQuery(params: Map<String, String>, proxy: MutableMap<String, Any?>, type: String) {
        val security = (params["security"] ?: "").lowercase()
        val tlsLike = security == "tls" || security == "xtls"
            || type == "trojan" || type == "hysteria2" || type == "tuic" || type == "anytls"

        // The SNI spellings exporters use; TLS links without one fall back
        // to the first host entry, then to the authority.
        var sni = params["sni"]
        // Only a missing key moves the search to the next spelling. 'sni=' with an empty value
        // stops the search before peer and servername, although the host fallback below can still
        // fill it.
        if (sni == null) {
            sni = params["peer"]
            if (sni == null) {
                sni = params["servername"]
            }
        }
        // TLS links take the first host entry as the server name, so host=a,b gives 'a', then fall
        // back to authority if that is empty. REALITY links get no fallback.
        if (sni.isNullOrEmpty() && tlsLike && security != "reality") {
            sni = (params["host"] ?: "").split(",").first()
            if (sni.isEmpty()) {
                sni = params["authority"]
            }
        }
        if (!sni.isNullOrEmpty()) {
            proxy["servername"] = sni
        }

        // vmess takes its cipher from encryption. vless keeps encryption under its own key unless
        // the value is 'none'.
        if (type == "vmess") {
            val vmessEncryption = params["encryption"]
            if (!vmessEncryption.isNullOrEmpty()) {
                proxy["cipher"] = params["encryption"]!!
            }
        }
        if (type == "vless") {
            val vlessEncryption = params["encryption"]
            if (!vlessEncryption.isNullOrEmpty() && params["encryption"]!!.lowercase() != "none") {
                proxy["encryption"] = params["encryption"]!!
            }
        }

        // Certificate pin; a pcs comma list takes its first entry.
        var fingerprint = params["pinSHA256"]
        // The spellings are checked in order: pinSHA256, then pinsha256, then pcs. As with sni, an
        // empty pinSHA256 ends the search.
        if (fingerprint == null) {
            fingerprint = params["pinsha256"]
            if (fingerprint == null) {
                fingerprint = params["pcs"]?.split(",")?.first()
            }
        }
        if (!fingerprint.isNullOrEmpty()) {
            proxy["fingerprint"] = fingerprint
        }
        // ECH: an inline ECHConfigList is passed on as config; otherwise the
        // part before '+' is used as the query server name when it is a bare host.
        val echKey = params["ech"]
        if (!echKey.isNullOrEmpty()) {
            // echConfigListData returns bytes only when the value decodes and its length prefix
            // matches its size. Those bytes are re-encoded with the standard alphabet and padding.
            val echData = echConfigListData(echKey)
            if (echData != null) {
                val encoded = Base64.getEncoder().encodeToString(echData)
                val opts = mutableMapOf<String, Any?>()
                opts["enable"] = true
                opts["config"] = encoded
                proxy["ech-opts"] = opts
            } else {
                // With no '+', the "" default leaves bare empty, so 'ech=h' alone only enables
                // ECH, while 'ech=h+x' gives query-server-name 'h'. A part that contains '://' is
                // not used as a name.
                val bare = echKey.substringBefore('+', "")
                val opts = mutableMapOf<String, Any?>()
                opts["enable"] = true
                if (bare.isNotEmpty() && !bare.contains("://")) {
                    opts["query-server-name"] = bare
                }
                proxy["ech-opts"] = opts
            }
        }
        (params["alpn"])?.let {
            if (it.isNotEmpty()) proxy["alpn"] = it.split(",")
        }
        val alpnValue: String? = params["fp"]
        // fp is copied to client-fingerprint when it is non-empty.
        alpnValue?.takeIf { it.isNotEmpty() }?.let { proxy["client-fingerprint"] = it }
        // Any of the four insecure spellings turns on skip-cert-verify when truthy. None of them
        // can turn it off.
        if (isTruthy(params["allowInsecure"]) || isTruthy(params["insecure"])
            || isTruthy(params["skip-cert-verify"]) || isTruthy(params["allow_insecure"])
        ) {
            proxy["skip-cert-verify"] = true
        }

        // These security values turn TLS on. The type check further down turns it on for trojan,
        // hysteria2, tuic and anytls whatever security says.
        if (security == "tls" || security == "xtls" || security == "reality") {
            proxy["tls"] = true
        }
        if (security == "reality" || !params["pbk"].isNullOrEmpty()) {
            // REALITY options are built whenever a public key is present,
            // even without security=reality.
            val reality = mutableMapOf<String, Any?>()
            val pbk = params["pbk"]
            if (!pbk.isNullOrEmpty()) reality["public-key"] = pbk
            val sid = params["sid"]
            if (!sid.isNullOrEmpty()) reality["short-id"] = sid
            val spx: String? = params["spx"]
            if (!spx.isNullOrEmpty()) reality["spider-x"] = spx
            // reality-opts is set even when it is empty, for example with security=reality and no
            // pbk, sid or spx.
            proxy["reality-opts"] = reality
            // pqv is recognised but not applied; the link gets a note.
            if (!params["pqv"].isNullOrEmpty()) {
                note(
                    proxy,
                    "pqv: the ML-DSA-65 signature is not checked by KLNEKit; the server is authenticated by REALITY's own key only",
                )
            }
        }

        if (type == "trojan" || type == "hysteria2" || type == "tuic" || type == "anytls") {
            proxy["tls"] = true
        }
        // flow is copied for every type, not only vless.
        val flowValue: String? = params["flow"]
        flowValue?.takeIf { it.isNotEmpty() }?.let { proxy["flow"] = it }

        if (type == "hysteria2") {
            val obfsType: String? = params["obfs"]
            if (!obfsType.isNullOrEmpty()) proxy["obfs"] = params["obfs"]!!
            (params["obfs-password"] ?: params["obfs_password"])?.takeIf { it.isNotEmpty() }
                ?.let { proxy["obfs-password"] = it }
            // up/down bandwidth values are passed on as given.
            val up: String? = params["up"]
            up?.takeIf { it.isNotEmpty() }?.let { proxy["up"] = it }
            val down: String? = params["down"]
            down?.takeIf { it.isNotEmpty() }?.let { proxy["down"] = it }
        }

        // type outranks network, and the name is lowercased before matching.
        val network = (params["type"] ?: params["network"] ?: "").lowercase()
        when (network) {
            "ws" -> {
                proxy["network"] = "ws"
                val wsOptions = mutableMapOf<String, Any?>()
                val path: String? = params["path"]
                path?.takeIf { it.isNotEmpty() }?.let { wsOptions["path"] = it }
                val host: String? = params["host"]
                host?.takeIf { it.isNotEmpty() }?.let { wsOptions["headers"] = mapOf("Host" to it) }
                proxy["ws-opts"] = wsOptions
            }
            "grpc" -> {
                proxy["network"] = "grpc"
                val grpcOptions = mutableMapOf<String, Any?>()
                // The keys are checked in order: serviceName, then servicename, then path. Only
                // the first key present is tested for emptiness.
                val serviceName: String? = params["serviceName"] ?: params["servicename"] ?: params["path"]
                serviceName?.takeIf { it.isNotEmpty() }?.let { grpcOptions["grpc-service-name"] = it }
                if ((params["mode"] ?: "").lowercase() == "multi") {
                    grpcOptions["grpc-multi-mode"] = true
                }
                if (grpcOptions.isNotEmpty()) proxy["grpc-opts"] = grpcOptions
            }
            "h2" -> {
                proxy["network"] = "h2"
            }
            "http" -> {
                // http maps to h2 here. Plain TCP with headerType=http instead sets network http
                // below.
                proxy["network"] = "h2"
            }
            "xhttp", "splithttp" -> {
                proxy["network"] = "xhttp"
                val xhttpOptions = mutableMapOf<String, Any?>()
                (params["path"])?.takeIf { it.isNotEmpty() }?.let { xhttpOptions["path"] = it }
                (params["host"])?.takeIf { it.isNotEmpty() }?.let { xhttpOptions["host"] = it }
                (params["mode"])?.takeIf { it.isNotEmpty() }?.let { xhttpOptions["mode"] = it.lowercase() }
                (params["extra"])?.takeIf { it.isNotEmpty() }?.let { extraRaw ->
                    val parsed = try {
                        val o = JsonParser.parseString(extraRaw)
                        if (o is JsonObject) o else null
                    } catch (_: Exception) { null }
                    if (parsed == null) {
                        note(proxy, "extra: not valid JSON and was dropped")
                    } else {
                        // xhttp `extra` keys and their YAML spellings.
                        val xhttpExtraKeys: Map<String, String> = mapOf(
                            "xPaddingBytes" to "x-padding-bytes",
                            "scMaxEachPostBytes" to "sc-max-each-post-bytes",
                            "scMinPostsIntervalMs" to "sc-min-posts-interval-ms",
                            "noGRPCHeader" to "no-grpc-header",
                            "xmux" to "reuse-settings",
                        )
                        // Known extra keys are renamed. Object values become nested maps and
                        // scalars become text, so numbers and booleans arrive as strings. Unknown
                        // keys are dropped with a note naming them.
                        for ((key, value) in parsed.entrySet()) {
                            val yamlKey = xhttpExtraKeys[key]
                            if (yamlKey != null) {
                                xhttpOptions[yamlKey] = if (value is JsonObject) jsonObjectAsMap(value) else stringValue(value)
                            } else if (key == "downloadSettings" && value is JsonObject) {
                                val download = mutableMapOf<String, Any?>()
                                // From downloadSettings, address is kept as server and a positive
                                // port is kept. Every other key it holds is recorded only as
                                // present, with the value true.
                                val address = stringValue(value["address"]).takeIf { it.isNotEmpty() }
                                if (address != null) download["server"] = address
                                val downloadPort = integerValue(value["port"], 0).takeIf { it > 0 }
                                if (downloadPort != null) download["port"] = downloadPort
                                for (dKey in value.keySet()) {
                                    if (dKey != "address" && dKey != "port") {
                                        download[dKey] = true
                                    }
                                }
                                xhttpOptions["download-settings"] = download
                            } else {
                                note(proxy, "extra.$key: not supported by KLNEKit and was dropped")
                            }
                        }
                    }
                }
                proxy["xhttp-opts"] = xhttpOptions
            }
            "tcp", "" -> {
                // Plain TCP may still carry an HTTP header disguise.
                if ((params["headerType"] ?: "").lowercase() == "http") {
                    proxy["network"] = "http"
                }
            }
            else -> {
                // Other transports are passed on as named.
                proxy["network"] = network
            }
        }

        // disable_sni is honoured only for tuic, and only when its value is truthy.
        if (type == "tuic") {
            params["disable_sni"]?.let {
                if (isTruthy(it)) proxy["disable-sni"] = true
            }
        }
    }

    /** Adds a warning to the proxy map, collected later as a note for the link. */
    private fun note(proxy: MutableMap<String, Any?>, message: String) {
        // The list is created on first use, so maps with no warnings never carry the key. The
        // unchecked cast holds because, within this object, only this function writes that key.
        @Suppress("UNCHECKED_CAST")
        val list = proxy[LINK_WARNINGS_KEY] as? MutableList<String>
            ?: mutableListOf<String>().also { proxy[LINK_WARNINGS_KEY] = it }
        list.add(message)
    }

    /**
     * Splits on '&' and percent-decodes keys and values; '+' is not turned into a space. Empty
     * pairs are skipped, a key without '=' maps to "", and a repeated key keeps its last value.
     * For example, 'sni=a&allowInsecure&sni=c' gives sni=c and allowInsecure="", which isTruthy
     * reads as false.
     */
    private fun queryParameters(query: String): Map<String, String> {
        val result = mutableMapOf<String, String>()
        for (pair in query.split("&")) {
            if (pair.isEmpty()) continue
            val eq = pair.indexOf('=')
            if (eq < 0) {
                result[percentDecode(pair)] = ""
                continue
            }
            val key = pair.substring(0, eq)
            val value = pair.substring(eq + 1)
            result[percentDecode(key)] = percentDecode(value)
        }
        return result
    }

    /**
     * Splits `host:port` or `[v6host]:port`. Without a port the default is
     * used, unless a port is required, which refuses the link.
     */
    private fun splitHostPort(value: String, defaultPort: Int, port: LinkPort): Pair<String, Int>? {
        // Empty input or an empty host returns null without a refusal, so the caller reports a
        // malformed link rather than a port problem.
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        // A bracketed host has its brackets dropped, so '[::1]:8443' gives ('::1', 8443). Text
        // after ']' that does not start with ':' is treated as having no port.
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            if (end < 0) return null
            val host = trimmed.substring(1, end)
            if (host.isEmpty()) return null
            val rest = trimmed.substring(end + 1)
            if (rest.startsWith(":")) {
                val number = portFromText(rest.substring(1), port) ?: return null
                return Pair(host, number)
            }
            if (port.required) { port.refuse(NO_PORT); return null }
            return Pair(host, defaultPort)
        }
        // Without brackets, the split is at the last ':', so 'h:80' gives ('h', 80).
        val colon = trimmed.lastIndexOf(':')
        if (colon < 0) {
            if (port.required) { port.refuse(NO_PORT); return null }
            return Pair(trimmed, defaultPort)
        }
        val host = trimmed.substring(0, colon)
        if (host.isEmpty()) return null
        val number = portFromText(trimmed.substring(colon + 1), port) ?: return null
        return Pair(host, number)
    }

    /** A real port is 1...65535; anything else refuses the whole link. */
    private fun portFromText(text: String, port: LinkPort): Int? {
        // Only leading ASCII digits count, five at most. '8443/x' gives 8443, while '', 'abc',
        // '0', '123456' and '70000' all refuse the link with PORT_OUTSIDE_RANGE. The five-digit
        // limit also keeps toInt from overflowing.
        val digits = text.takeWhile { it in '0'..'9' }
        val number = if (digits.length in 1..5) digits.toInt() else 0
        if (number !in 1..65535) {
            port.refuse(PORT_OUTSIDE_RANGE)
            return null
        }
        return number
    }

    /**
     * Builds a name that fits a policy line. '=', line breaks, tabs, brackets, double quotes and
     * commas become spaces, and the result is trimmed, so ' HK=1, fast ' gives 'HK 1  fast'. A
     * missing or blank name, or one made only of those characters, becomes server:port.
     */
    private fun sanitizedName(raw: String?, server: String, port: Int): String {
        val trimmed = (raw ?: "").trim()
        val base = if (trimmed.isEmpty()) "$server:$port" else trimmed
        var result = base
        val mappings = listOf("=", "\n", "\r", "\t", "[", "]", "\"")
        for (token in mappings) {
            result = result.replace(token, " ")
        }
        result = result.replace(",", " ")
        result = result.trim()
        return if (result.isEmpty()) "$server:$port" else result
    }

    /** True for "1", "true" or "yes" (case-insensitive) share-link flag values. */
    private fun isTruthy(value: String?): Boolean =
        (value ?: "").lowercase() in listOf("1", "true", "yes")

    /** The leading digits of a value, when they form a port in 1-65535. */
    private fun leadingPort(value: String): Int? {
        // Leading spaces and a '+' sign are allowed. toLongOrNull returns null for digit runs too
        // long for a Long, so those are rejected like any value outside 1-65535. For example, '
        // 443abc' gives 443 and '0' gives null.
        val matcher = Regex("^\\s*\\+?(\\d+)").find(value)
        return matcher?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it in 1L..65535L }?.toInt()
    }

    /** The non-zero integer form of a share-link number value, else the fallback. */
    private fun integerValue(value: Any?, fallback: Int): Int = when (value) {
        is Number -> value.toInt()
        is JsonPrimitive -> {
            // Text goes through toIntOrNull, so '0', '2.5' and non-numeric text all give the
            // fallback. A Number is converted directly.
            val text = value.asString
            val i: Int = text.toIntOrNull() ?: 0
            if (i != 0) i else fallback
        }
        is String -> {
            val i: Int = value.toIntOrNull() ?: 0
            if (i != 0) i else fallback
        }
        else -> fallback
    }

    /** The string form of a JSON scalar; empty for compound or missing values. */
    private fun stringValue(value: Any?): String = when (value) {
        is String -> value
        is Number -> value.toString()
        is JsonPrimitive -> value.asString
        else -> ""
    }

    /** Converts a JSON object into nested maps of string values. */
    private fun jsonObjectAsMap(obj: JsonObject): Map<String, Any?> =
        obj.entrySet().associate { (k, v) -> k to (if (v is JsonObject) jsonObjectAsMap(v) else stringValue(v)) }

    /**
     * Reserved key under which parsers collect warnings in the proxy map. policyLineForLink moves
     * them into notes and removes the key before conversion.
     */
    private const val LINK_WARNINGS_KEY = "_link-warnings"

    /**
     * Turns %XX escapes into bytes and reads the bytes as strict UTF-8, so 'a%20b' gives 'a b' and
     * '+' stays as it is. A broken escape such as '%', '%2' or '%G1', or bytes that are not valid
     * UTF-8, return the input unchanged rather than a partial result.
     */
    private fun percentDecode(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        if (!value.contains('%')) return value
        val bytes = ByteArrayOutputStream(value.length)
        var i = 0
        while (i < value.length) {
            val percent = value.indexOf('%', i)
            if (percent < 0) {
                bytes.write(value.substring(i).toByteArray(Charsets.UTF_8))
                break
            }
            if (percent > i) {
                bytes.write(value.substring(i, percent).toByteArray(Charsets.UTF_8))
            }
            // An escape needs two characters after '%', so a trailing '%' or '%2' stops decoding.
            if (percent + 2 >= value.length) return value
            val hi = hexDigit(value[percent + 1])
            val lo = hexDigit(value[percent + 2])
            if (hi < 0 || lo < 0) return value
            bytes.write((hi shl 4) or lo)
            i = percent + 3
        }
        try {
            val decoder = Charsets.UTF_8.newDecoder()
            // REPORT makes malformed bytes throw instead of becoming replacement characters, which
            // lets the catch return the original text.
            decoder.onMalformedInput(CodingErrorAction.REPORT)
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT)
            val decoded = decoder.decode(ByteBuffer.wrap(bytes.toByteArray()))
            return decoded.toString()
        } catch (_: CharacterCodingException) {
            return value
        }
    }

    private fun hexDigit(char: Char): Int = when {
        char in '0'..'9' -> char.code - '0'.code
        char in 'a'..'f' -> 10 + (char.code - 'a'.code)
        char in 'A'..'F' -> 10 + (char.code - 'A'.code)
        else -> -1
    }

    /**
     * Pads to a multiple of four and decodes with the standard alphabet, so a 2-character input
     * gets '==' appended. If that fails or yields no bytes, '-' and '_' are mapped to '+' and '/'
     * and decoding is retried. An input whose length leaves remainder 1 fails both attempts.
     * Invalid UTF-8 in the result becomes replacement characters rather than an error.
     */
    private fun base64Decode(input: String?): String? {
        if (input.isNullOrEmpty()) return null
        val remainder = input.length % 4
        val candidate = if (remainder > 0) input + "=".repeat(4 - remainder) else input
        val data = try {
            Base64.getDecoder().decode(candidate)
        } catch (_: Exception) {
            null
        }
        if (data != null && data.isNotEmpty()) return data.toString(Charsets.UTF_8)

        // Retry with the URL-safe alphabet mapped onto the standard one.
        val mapped = candidate
            .replace('-', '+')
            .replace('_', '/')
        val mappedData = try {
            Base64.getDecoder().decode(mapped)
        } catch (_: Exception) {
            null
        }
        if (mappedData != null && mappedData.isNotEmpty()) return mappedData.toString(Charsets.UTF_8)
        return null
    }

    /**
     * An input with no supported scheme gets the generic message; otherwise the message names the
     * scheme.
     */
    private fun errorMessageForLink(link: String): String {
        val scheme = schemeOf(link)
        return if (scheme.isNullOrEmpty()) {
            "The link is not a share link Chute understands."
        } else {
            "The $scheme:// link is malformed or missing required fields."
        }
    }

    /** Renames one repeat of a colliding proxy name. */
    private fun lineByDeduplicatingNameIn(line: String, names: MutableSet<String>): String {
        // The name is everything before the first '='. If that name is already in names, ' 2', '
        // 3' and so on are appended until an unused one is found, and the chosen name is recorded
        // either way. For example, a second line with prefix 'A' becomes 'A 2 ' followed by the
        // rest, which starts at '='. A line with no '=' is returned unchanged and not recorded.
        val separator = line.indexOf('=')
        if (separator < 0) return line
        val prefix = line.substring(0, separator)
        val rest = line.substring(separator)
        var candidate = prefix
        var counter = 2
        while (candidate in names) {
            candidate = "$prefix $counter"
            counter++
        }
        names.add(candidate)
        if (candidate == prefix) return line
        return "$candidate $rest"
    }

    /** ECHConfigList bytes carried inline in an ECH share-link parameter. */
    private fun echConfigListData(value: String): ByteArray? {
        // Accepts the URL-safe alphabet and stripped padding as well.
        val base64Text = value.replace('-', '+').replace('_', '/')
        // Number of '=' needed to reach a multiple of four, or 0 when the length is already
        // aligned.
        val missing = (4 - base64Text.length % 4) % 4
        val data = try {
            Base64.getDecoder().decode(if (missing > 0) base64Text + "=".repeat(missing) else base64Text)
        } catch (e: IllegalArgumentException) {
            return null
        }
        // An ECHConfigList is a u16 length prefix followed by that many bytes.
        if (data.size < 2) return null
        // The length is read big-endian from the first two bytes. A prefix of 0x00 0x05 followed
        // by exactly 5 bytes, 7 in all, is accepted, while 6 or 8 bytes in all are not. Text that
        // merely decodes as base64 is therefore not taken as config.
        val length = ((data[0].toInt() and 0xFF) shl 8) or (data[1].toInt() and 0xFF)
        return if (length + 2 == data.size) data else null
    }

    /** Notes every share-link value the Chute build does not honour. */
    private fun noteOptionsNotHonoured(policy: KLPolicy, link: String, notes: MutableList<String>) {
        // The converter's messages are gathered separately and added only when the same text is
        // not already in notes, so repeated links in a list add each message once.
        val unsupported = mutableListOf<String>()
        KLProviderPayloadConverter.noteOptionsNotHonoured(policy, schemeOf(link) ?: "link", unsupported)
        for (message in unsupported) {
            if (message !in notes) notes.add(message)
        }
    }
}
