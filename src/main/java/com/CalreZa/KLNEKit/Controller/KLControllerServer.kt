/*
 * Runs the control HTTP listener and turns each request into calls on the engine's managers. start
 * resolves a token, binds a KLHTTPServer with Listener as its delegate, and publishes address,
 * secret and flags in @Volatile fields that request threads read; stop and every restart clear
 * them under lock first. A request flows from Listener to handleHTTP, which adds CORS headers,
 * serves web UI files and checks the token, then to handleInProcessAPI, which parses the JSON body
 * and path into a Call that route dispatches by its first segment to per-area helpers. Helpers
 * return null for an unmatched method or shape, which becomes a 404, and any thrown Exception
 * becomes a 500 envelope.
 */
package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLLatencyTestingFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLSelectAdapterFactory
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Configurations.KLConfigurationSections
import com.CalreZa.KLNEKit.Configurations.KLModule
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLDNSRecordType
import com.CalreZa.KLNEKit.HTTPServer.KLHTTPServer
import com.CalreZa.KLNEKit.HTTPServer.KLHTTPServerDelegate
import com.CalreZa.KLNEKit.HTTPServer.KLHTTPSession
import com.CalreZa.KLNEKit.HTTPServer.KLMimeType
import com.CalreZa.KLNEKit.JavaScript.KLSJSControl
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLHeaderRewriteManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Manager.KLMockManager
import com.CalreZa.KLNEKit.Manager.KLModuleManager
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLRuntimeRuleOverrides
import com.CalreZa.KLNEKit.Manager.KLTailscaleRuntimeManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.CalreZa.KLNEKit.Manager.KLURLRewriteManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLURLSession
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Classpath folder holding the web UI files; the request path, minus its leading slash, is
 * appended to it to find a file.
 */
private const val CONTROL_WEB_RESOURCE_ROOT = "KLNEKit/Control/Web"

/**
 * Media type sent, with a UTF-8 charset appended, on every JSON answer built by jsonAnswer.
 */
private const val OBJC_JSON_CONTENT_TYPE = "application/json"

private val CRLF = "\r\n".toByteArray(Charsets.UTF_16)

/**
 * The HTTP control API (external-http-controller): `/api/...` routes answering
 * `{"ok":true,"data":{...}}` or `{"ok":false,"error":{"code","message"}}`, guarded by the
 * external-http-secret (Bearer header, or `token` query for the web UI link), with optional CORS.
 * The same routes answer in process through [handleInProcessAPI] (MCP tools, scripts' `$httpAPI`).
 */
object KLControllerServer {

    // These published fields are written only under lock by start and stopLocked; @Volatile lets
    // request threads and outside callers read current values without taking the lock.
    @Volatile
    var running = false
        private set
    // Bound host and the port the server reports, as host:port with IPv6 hosts bracketed; empty
    // while stopped.
    @Volatile
    var address = ""
        private set
    // True only when the secret given to start was none in any case; authorized then admits every
    // API request.
    @Volatile
    var anonymousAccess = false
        private set
    // True when the token was read from the stored token file or freshly generated, false for an
    // explicit secret or for none.
    @Volatile
    var generatedSecret = false
        private set
    // The token authorized compares against; empty when anonymous or stopped, and an empty value
    // makes authorized refuse everything unless anonymousAccess is set.
    @Volatile
    var effectiveSecret = ""
        private set
    /** Where the app keeps control writes (mode, selections, features, profile); null: the engine only. */
    @Volatile
    var hostWriter: KLControlHostWriter? = null

    // Serializes start and stop, so one server swap and its endpoint-file write finish before the
    // next begins.
    private val lock = Any()
    private var server: KLHTTPServer? = null
    // Read on every request by handleHTTP; when false, every non-API path answers the JSON 404.
    @Volatile
    private var uiEnabled = false
    // When true, every answer carries Access-Control headers and OPTIONS answers 204 instead of
    // 405.
    @Volatile
    private var corsEnabled = false
    // Serializes nulls, so keys whose value is null still appear as JSON null, and leaves
    // characters such as < and = unescaped in output.
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    // Gson target type used to parse request bodies and stored history records into string-keyed
    // maps.
    private val mapType = object : TypeToken<Map<String, Any?>>() {}.type

    /** `external-http-secret = none` asks for no authentication. */
    fun isAnonymousSecret(secret: String?): Boolean = secret?.trim().equals("none", ignoreCase = true)

    // Replaces any running listener: the old server is stopped before the new one binds, so a
    // failed start leaves every field in its stopped state. Throws IOException when the new server
    // reports no local port after start; the address and endpoint file use the port the server
    // reports, not necessarily the one requested.
    fun start(host: String, port: Int, secret: String?, ui: Boolean, cors: Boolean) {
        synchronized(lock) {
            stopLocked()
            // Strips IPv6 brackets so [::1] binds as ::1; a blank or whitespace host binds
            // 127.0.0.1.
            val bind = host.trim().removePrefix("[").removeSuffix("]").ifEmpty { "127.0.0.1" }
            // The secret is resolved before binding, so a generated token is already written to
            // its file by the time the listener opens.
            val (token, generated) = resolveSecret(secret)
            val httpServer = KLHTTPServer(bind, port)
            httpServer.delegate = Listener
            httpServer.start()
            val actualPort = httpServer.localPort
            // A null local port means the server did not come up; it is stopped, server stays null
            // and running stays false.
            if (actualPort == null) {
                httpServer.stop()
                throw java.io.IOException("the controller could not listen on $bind:$port")
            }
            server = httpServer
            // anonymousAccess follows the raw secret argument; resolveSecret already returned an
            // empty token for none, and effectiveSecret is forced empty here as well.
            anonymousAccess = isAnonymousSecret(secret)
            effectiveSecret = if (anonymousAccess) "" else token
            generatedSecret = generated
            uiEnabled = ui
            corsEnabled = cors
            address = (if (bind.contains(':')) "[$bind]" else bind) + ":" + actualPort
            // Set after every other field, so a reader that sees running true through the volatile
            // read also sees the address, secret and flags written before it.
            running = true
            // Publishes the bound host, port, secret, anonymous flag and UI flag in the control
            // endpoint file under the global path; the path argument is null when no global path
            // is set.
            KLControlEndpoint.write(
                KLRunManager.globalPath?.controlEndpointPath(), true, true, bind, actualPort,
                effectiveSecret, anonymousAccess, ui, null,
            )
        }
    }

    // Stops the listener and removes the endpoint file inside one locked block, so it cannot
    // interleave with a concurrent start.
    fun stop() {
        synchronized(lock) {
            stopLocked()
            KLControlEndpoint.remove(KLRunManager.globalPath?.controlEndpointPath())
        }
    }

    // Resets every published field to its stopped value; callers must hold lock. start calls it
    // first, so a restart never leaves the previous server listening.
    private fun stopLocked() {
        server?.stop()
        server = null
        running = false
        address = ""
        effectiveSecret = ""
        generatedSecret = false
        anonymousAccess = false
    }

    /** An explicit secret, else the stored control token, else a new one stored owner-only. */
    private fun resolveSecret(secret: String?): Pair<String, Boolean> {
        // Trimmed, so a blank secret counts as absent and falls through to the stored or generated
        // token.
        val explicit = secret?.trim().orEmpty()
        if (isAnonymousSecret(explicit)) {
            // An anonymous secret yields an empty token and false; nothing is read from or written
            // to the token file.
            KLLogWarning(ResolveSecretUnauthenticatedWarning())
            return Pair("", false)
        }
        if (explicit.isNotEmpty()) return Pair(explicit, false)
        // Null when no global path is set; a generated token then exists only in memory for this
        // run.
        val tokenFile = KLRunManager.globalPath?.controlTokenPath()?.let { File(it) }
        tokenFile?.takeIf { it.isFile }?.let { file ->
            val stored = runCatching { file.readText().trim() }.getOrNull().orEmpty()
            // A read failure or a blank file falls through to generating a new token, which then
            // overwrites that file.
            if (stored.isNotEmpty()) return Pair(stored, true)
        }
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Each byte becomes two lowercase hex digits, a negative byte such as -1 as ff, so the
        // token is always 32 characters from 16 random bytes.
        val generated = bytes.joinToString("") { "%02x".format(it) }
        KLLogNotify(ResolveSecretGeneratedNotice())
        if (tokenFile == null) KLLogWarning(PersistTokenMissingShareWarning())
        // A failed write is only logged; the generated token is still returned and used for this
        // run.
        tokenFile?.let { file ->
            runCatching {
                // Creates the parent folders when they are missing, then writes the token text
                // with no trailing newline.
                file.parentFile?.mkdirs()
                file.writeText(generated)
                // Removes read and write for everyone, then grants both back to the owner alone,
                // leaving the file owner-only where the file system honours these flags.
                file.setReadable(false, false)
                file.setWritable(false, false)
                file.setReadable(true, true)
                file.setWritable(true, true)
            }.onFailure { error -> KLLogWarning(PersistTokenFailureWarning(error)) }
        }
        return Pair(generated, true)
    }

    // Adapts KLHTTPServer callbacks: each request is answered within the callback with the
    // HTTPAnswer handleHTTP returns.
    private object Listener : KLHTTPServerDelegate {
        override fun httpServerDidReceiveRequest(request: KLHTTPHeader, body: ByteArray?, session: KLHTTPSession) {
            // A missing body becomes an empty array, which handleInProcessAPI treats as an empty
            // JSON object.
            val response = handleHTTP(request, body ?: ByteArray(0))
            // The status line uses the envelope's status and reasonPhrase, for example 422 gives
            // Unprocessable Entity.
            session.respondHTTP(response.status, reasonPhrase(response.status), response.headers, response.body)
        }
    }

    // Status, header pairs in send order, and raw body bytes for one HTTP reply.
    private class HTTPAnswer(val status: Int, val headers: List<Pair<String, String>>, val body: ByteArray)

    // Order matters: CORS headers are built first so every answer, 401 and 404 included, carries
    // them; OPTIONS answers before any token check; web UI files are served without a token; only
    // /api/ paths are authorized.
    private fun handleHTTP(request: KLHTTPHeader, body: ByteArray): HTTPAnswer {
        val method = request.method?.uppercase().orEmpty()
        /**
         * target keeps the query string, used for the token parameter and again by
         * handleInProcessAPI; path drops it for routing.
         */
        val target = request.path.orEmpty()
        val path = target.substringBefore('?')
        /**
         * Header names are lowercased for lookup; when a name repeats, the last value wins.
         */
        val headers = request.headerFields().associate { (key, value) -> key.lowercase() to value }
        /**
         * Echoes the request's Origin header, or * when the request sends none.
         */
        val cors = if (corsEnabled) {
            listOf(
                "Access-Control-Allow-Origin" to (headers["origin"] ?: "*"),
                "Access-Control-Allow-Methods" to "GET, POST, PUT, DELETE, OPTIONS",
                "Access-Control-Allow-Headers" to "Authorization, Content-Type",
            )
        } else {
            emptyList()
        }
        /**
         * Preflight requests answer before routing or authorization: 204 with CORS headers when
         * CORS is on, otherwise 405 with no headers.
         */
        if (method == "OPTIONS") return HTTPAnswer(if (corsEnabled) 204 else 405, cors, ByteArray(0))
        if (!path.startsWith("/api/")) {
            // With the UI off, or for any method but GET, non-API paths get the JSON 404 envelope.
            if (!uiEnabled || method != "GET") return jsonAnswer(failure(404, "not_found", "no route for $method $path"), cors)
            // Example: / becomes index.html and /app/main.js becomes app/main.js under the
            // resource root.
            val name = path.trimStart('/').ifEmpty { "index.html" }
            // A name containing .. is never looked up and answers 404.
            val resource = if (name.contains("..")) null
            else KLControllerServer::class.java.classLoader?.getResource("$CONTROL_WEB_RESOURCE_ROOT/$name")
            // A missing resource and a read error both answer the same JSON 404.
            val bytes = resource?.let { runCatching { it.readBytes() }.getOrNull() }
                ?: return jsonAnswer(failure(404, "not_found", "no web UI file $path"), cors)
            // The content type is chosen by KLMimeType from the file name, added after any CORS
            // headers.
            return HTTPAnswer(200, cors + ("Content-Type" to KLMimeType.mimeTypeForPath(name)), bytes)
        }
        /**
         * Only /api/ paths reach this check; the token may come from an Authorization header or,
         * for links the web UI opens, from a token query parameter.
         */
        if (!authorized(headers["authorization"], queryOf(target)["token"])) {
            return jsonAnswer(
                failure(401, "unauthorized", "send Authorization: Bearer <external-http-secret>"),
                cors + ("WWW-Authenticate" to "Bearer"),
            )
        }
        /**
         * HTTP calls pass origin None; the full target is passed so handleInProcessAPI parses its
         * query again.
         */
        return jsonAnswer(handleInProcessAPI(method, target, body, KLControlCallOrigin.None), cors)
    }

    // Serializes the envelope with the shared gson, so null values appear as null, and appends
    // JSON content type and no-store after the given headers.
    private fun jsonAnswer(response: KLControllerInProcessResponse, headers: List<Pair<String, String>>): HTTPAnswer =
        HTTPAnswer(
            response.statusCode,
            headers + listOf("Content-Type" to "$OBJC_JSON_CONTENT_TYPE; charset=utf-8", "Cache-Control" to "no-store"),
            gson.toJson(response.body).toByteArray(Charsets.UTF_8),
        )

    // Anonymous mode admits everything; otherwise an empty secret refuses everything, so a stopped
    // controller never matches an empty token.
    private fun authorized(authorization: String?, queryToken: String?): Boolean {
        if (anonymousAccess) return true
        val secret = effectiveSecret
        if (secret.isEmpty()) return false
        // Accepts a case-insensitive Bearer scheme with a value after it: "bearer abc" yields abc,
        // while "Bearer" alone or "Basic abc" yields null.
        val bearer = authorization?.trim()?.takeIf { it.length > 7 && it.substring(0, 7).equals("bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
        // A header that is not a usable Bearer value falls back to the token query parameter; with
        // neither, the call is refused.
        val offered = bearer ?: queryToken ?: return false
        // Both strings are hashed first so MessageDigest.isEqual always compares two 32-byte
        // digests, whatever length the offered token has.
        return MessageDigest.isEqual(sha256(offered), sha256(secret))
    }

    private fun sha256(text: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))

    // Reason text for the status line; statuses not listed, such as 500 from an exception, get
    // Error.
    private fun reasonPhrase(status: Int): String = when (status) {
        200 -> "OK"
        204 -> "No Content"
        400 -> "Bad Request"
        401 -> "Unauthorized"
        403 -> "Forbidden"
        404 -> "Not Found"
        405 -> "Method Not Allowed"
        409 -> "Conflict"
        422 -> "Unprocessable Entity"
        503 -> "Service Unavailable"
        else -> "Error"
    }

    // MARK: - Routes

    private class Call(
        val method: String,
        val segments: List<String>,
        val query: Map<String, String>,
        val body: Map<String, Any?>,
        val origin: KLControlCallOrigin,
    ) {
        /**
         * A non-blank body string wins; a blank or non-string body value falls back to the query
         * value, and a blank result from both is null.
         */
        fun string(key: String): String? = (body[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }
            ?: query[key]?.trim()?.takeIf { it.isNotEmpty() }
        /**
         * The body value is used whenever present, else the query; Gson parses JSON numbers as
         * Double, so 2.9 becomes 2, and a non-numeric string or other type gives default rather
         * than trying the query.
         */
        fun int(key: String, default: Int): Int = when (val value = body[key] ?: query[key]) {
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull() ?: default
            else -> default
        }
        /**
         * Accepts a boolean, any number with non-zero meaning true, or the strings 1 and true in
         * any case; any other string is false, and a missing or other-typed value is null, which
         * setFeature and the module route reject with 400.
         */
        fun bool(key: String): Boolean? = when (val value = body[key] ?: query[key]) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> value == "1" || value.equals("true", ignoreCase = true)
            else -> null
        }
    }

    /** Answers one control API call without HTTP; the body is the envelope as a map. */
    fun handleInProcessAPI(
        method: String,
        path: String,
        body: ByteArray,
        origin: KLControlCallOrigin = KLControlCallOrigin.None,
    ): KLControllerInProcessResponse {
        // A blank body is treated as an empty object, so GET and DELETE calls need none.
        val text = body.toString(Charsets.UTF_8).trim()
        val json: Map<String, Any?> = if (text.isEmpty()) emptyMap() else {
            // Only a JSON object is accepted; an array, a scalar or unparseable text answers 400
            // before any routing.
            runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }
                ?.let { gson.fromJson<Map<String, Any?>>(it, mapType) }
                ?: return failure(400, "bad_request", "the body is not a JSON object")
        }
        // Segments are split before percent-decoding, so an encoded slash stays inside one
        // segment: /api/policies/A%2FB gives api, policies and A/B.
        val segments = path.substringBefore('?').trim('/').split('/')
            .filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        // The path must start with an api segment; it is dropped before routing, so route sees for
        // example rules, user.
        if (segments.firstOrNull() != "api") return failure(404, "not_found", "no route for $method $path")
        // The method is uppercased here, so in-process callers may pass get or Get.
        val call = Call(method.uppercase(), segments.drop(1), queryOf(path), json, origin)
        // route returns null for no match, answered as 404 without the query; any Exception a
        // manager throws becomes a 500 carrying its message or class name.
        return try {
            route(call) ?: failure(404, "not_found", "no route for ${call.method} ${path.substringBefore('?')}")
        } catch (error: Exception) {
            failure(500, "internal_error", error.message ?: error.javaClass.simpleName)
        }
    }

    // Splits after the first ?, URL-decodes each name and value so a plus becomes a space, maps a
    // name without = to an empty value, and keeps the last value of a repeated name. Example:
    // ?a=1&b&a=x%20y gives a as "x y" and b as empty.
    private fun queryOf(target: String): Map<String, String> {
        val query = target.substringAfter('?', "")
        if (query.isEmpty()) return emptyMap()
        return query.split('&').filter { it.isNotEmpty() }.associate { pair ->
            URLDecoder.decode(pair.substringBefore('='), "UTF-8") to URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    // Null data is sent as an empty object, so every success envelope has a data field.
    private fun ok(data: Any?): KLControllerInProcessResponse =
        KLControllerInProcessResponse(200, mapOf("ok" to true, "data" to (data ?: emptyMap<String, Any?>())))

    // The status travels beside the body; only the HTTP path turns it into the reply status, while
    // in-process callers read it from the response.
    private fun failure(status: Int, code: String, message: String): KLControllerInProcessResponse =
        KLControllerInProcessResponse(status, mapOf("ok" to false, "error" to mapOf("code" to code, "message" to message)))

    private fun notRunning() = failure(503, "not_running", "the engine is not running")

    // Dispatches on the first segment; each branch also checks method and segment count and
    // returns null when they do not fit, so the caller answers 404 rather than 405.
    private fun route(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        // A bare /api has no segment left and answers 404.
        val first = s.firstOrNull() ?: return null
        val get = call.method == "GET"
        return when (first) {
            "status" -> if (get) ok(status()) else null
            "health" -> if (get) ok(health()) else null
            "features" -> when {
                get && s.size == 1 -> ok(features())
                // PUT /api/features/<name> with enabled; a missing or non-boolean enabled answers
                // 400 from setFeature.
                call.method == "PUT" && s.size == 2 -> setFeature(s[1], call.bool("enabled"))
                else -> null
            }
            "traffic" -> if (get) ok(KLTrafficManager.INSTANCE.comDictionary()) else null
            "events" -> if (get) events(call) else null
            "logs" -> if (get) logs(call) else null
            "loglevel" -> when (call.method) {
                "GET" -> ok(logLevel())
                "PUT" -> setLogLevel(call)
                else -> null
            }
            "mode" -> if (call.method == "PUT") setOutboundMode(call) else if (get) ok(mapOf("mode" to modeName(KLPolicyManager.outboundMode))) else null
            "policies" -> when {
                get && s.size == 1 -> ok(policies(call))
                // GET /api/policies/detail with a name from the query or body looks up one policy
                // or group.
                get && s.size == 2 && s[1] == "detail" -> policyDetail(call.string("name"))
                // PUT /api/policies/<group> with a policy name selects it within a selectable
                // group.
                call.method == "PUT" && s.size == 2 -> selectPolicyForGroup(s[1], call.string("policy"))
                else -> null
            }
            "rules" -> rulesRoute(call)
            "connections" -> connectionsRoute(call)
            "dns" -> when {
                get && s.size == 1 -> ok(dns(call))
                // Any DELETE whose second segment is cache flushes the DNS records, whatever
                // segments follow.
                call.method == "DELETE" && s.getOrNull(1) == "cache" -> {
                    KLDNSManager.purgeRecords()
                    ok(mapOf("flushed" to true))
                }
                else -> null
            }
            "config" -> configSectionRoute(call)
            "modules" -> modulesRoute(call)
            "rewrites" -> rewritesRoute(call)
            "mitm" -> if (s.getOrNull(1) == "hosts") mitmRoute(call) else null
            "tailscale" -> if (get && s.size == 1) ok(KLTailscaleRuntimeManager.INSTANCE.statusSnapshot()) else null
            "scripts" -> when {
                // Scripts are listed as plain maps built here, so only these six fields reach the
                // envelope.
                get && s.size == 1 -> ok(mapOf("scripts" to KLSJSScriptManager.shared.currentScripts().map { script ->
                    mapOf("name" to script.name, "type" to script.type.typeString(), "enabled" to script.enabled,
                        "path" to script.scriptPath, "pattern" to script.pattern, "cron" to script.cronExpression)
                }))
                // POST /api/scripts/run with a name runs one generic script.
                call.method == "POST" && s.getOrNull(1) == "run" -> runScript(call)
                else -> null
            }
            "resources" -> when {
                // Rule provider states are round-tripped through gson into generic maps, lists and
                // numbers before going into the envelope.
                get && s.size == 1 -> ok(mapOf("rule_providers" to KLRuleManager.ruleProviderStates().map { gson.toJsonTree(it) }.map { gson.fromJson<Any?>(it, Any::class.java) }))
                // kind is echoed back as given; only name selects which provider is refreshed, and
                // refreshed reports the manager's result.
                call.method == "POST" && s.getOrNull(1) == "refresh" -> {
                    val name = call.string("name") ?: return failure(400, "bad_request", "name is required")
                    ok(mapOf("kind" to call.string("kind"), "name" to name, "refreshed" to KLRuleManager.refreshRuleProviderNamed(name)))
                }
                else -> null
            }
            "diagnostics" -> if (call.method == "POST") diagnosticsRoute(call) else null
            else -> null
        }
    }

    // Every mode other than Direct and Proxy is reported as rule.
    private fun modeName(mode: KLOutboundMode): String = when (mode) {
        KLOutboundMode.Direct -> "direct"
        KLOutboundMode.Proxy -> "proxy"
        else -> "rule"
    }

    // Snapshot read from KLRunManager and other managers at call time; connections counts current
    // tunnel snapshots, and controller reports this object's own address.
    private fun status(): Map<String, Any?> {
        val path = KLRunManager.globalPath
        return mapOf(
            "running" to KLRunManager.running,
            "outbound_mode" to modeName(KLPolicyManager.outboundMode),
            "mitm" to KLRunManager.mitmEnabled,
            "record_traffic" to KLRunManager.recordTraffic,
            "rewrite" to KLRunManager.rewriteEnabled,
            "listeners" to mapOf("http" to KLRunManager.httpPort, "socks" to KLRunManager.socksPort, "controller" to address),
            "connections" to KLTunnelManager.currentTunnelRecordSnapshots().size,
            "service_start_time" to KLRunManager.serviceStartTime,
            "local_address" to localAddresses(),
            "network" to emptyMap<String, Any?>(),
            "paths" to mapOf("log" to path?.logPath(), "tunnel_db" to path?.tunnelDBPath()),
            "recording" to mapOf("enabled" to KLRecordManager.enabled, "persistent" to KLRecordManager.persistentEnabled),
        )
    }

    // Uptime subtracts serviceStartTime from the current time in seconds, so it is read as epoch
    // seconds; a value of 0 or less reports 0.
    private fun health(): Map<String, Any?> {
        val runtime = Runtime.getRuntime()
        val started = KLRunManager.serviceStartTime
        // memory_mb is used heap rounded down to whole MiB; cpu_percent is the system load average
        // times 100 divided by cores, so load 2.0 on 4 cores gives 50.0, and a negative,
        // unavailable average gives 0.
        return mapOf(
            "uptime" to if (started > 0) (System.currentTimeMillis() / 1000.0 - started) else 0.0,
            "memory_mb" to (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024),
            "cpu_percent" to ((java.lang.management.ManagementFactory.getOperatingSystemMXBean().systemLoadAverage
                .takeIf { it >= 0 } ?: 0.0) * 100.0 / runtime.availableProcessors()),
            "threads" to Thread.activeCount(),
        )
    }

    // licensed is true only when the inactive map holds the Boolean true under licensed; the whole
    // map is returned beside it.
    private fun features(): Map<String, Any?> {
        val inactive = KLRunManager.licenseInactiveItems()
        return mapOf(
            "mitm" to KLRunManager.mitmEnabled,
            "record_traffic" to KLRunManager.recordTraffic,
            "rewrite" to KLRunManager.rewriteEnabled,
            "licensed" to (inactive["licensed"] == true),
            "inactive" to inactive,
        )
    }

    // record_traffic and capture both set recording; an unknown name answers 404 and changes
    // nothing, and success answers the features map read after the change.
    fun setFeature(feature: String, enabled: Boolean?): KLControllerInProcessResponse {
        val value = enabled ?: return failure(400, "bad_request", "enabled must be a boolean")
        when (feature) {
            "mitm" -> KLRunManager.setMitMEnabled(value)
            "record_traffic", "capture" -> KLRunManager.setRecordTrafficEnabled(value)
            "rewrite" -> KLRunManager.rewriteEnabled = value
            else -> return failure(404, "unknown_feature", "no feature named $feature")
        }
        return ok(features())
    }

    // Accepts a number or a name from body or query; 2.0 from a JSON body becomes 2, global and
    // proxy both mean 2, and numbers outside 0..2, other strings or a missing mode answer 400.
    private fun setOutboundMode(call: Call): KLControllerInProcessResponse {
        val mode = when (val raw = call.body["mode"] ?: call.query["mode"]) {
            is Number -> raw.toInt()
            "rule", "0" -> 0
            "direct", "1" -> 1
            "proxy", "global", "2" -> 2
            else -> -1
        }
        val target = when (mode) {
            0 -> KLOutboundMode.Rule
            1 -> KLOutboundMode.Direct
            2 -> KLOutboundMode.Proxy
            else -> return failure(400, "bad_request", "mode must be 0 (rule), 1 (direct) or 2 (proxy)")
        }
        // The answer reads the mode back from KLPolicyManager after the change rather than echoing
        // the request.
        KLRunManager.setOutboundMode(target)
        return ok(mapOf("mode" to modeName(KLPolicyManager.outboundMode)))
    }

    // after comes only from the query and defaults to 0; latest_seq is returned so a poller can
    // pass it as after on the next call.
    private fun events(call: Call): KLControllerInProcessResponse {
        val after = call.query["after"]?.toLongOrNull() ?: 0L
        return ok(mapOf(
            "events" to KLReportManager.recentEventsAfterSeq(after),
            "latest_seq" to KLReportManager.latestEventSeq(),
        ))
    }

    // levels runs from most to least severe and level caps by index, so level=notify keeps fatal,
    // warning and notify; an unknown or missing level means no cap.
    private fun logs(call: Call): KLControllerInProcessResponse {
        val levels = listOf("fatal", "warning", "notify", "info", "verbose", "developer")
        val maxLevel = call.query["level"]?.lowercase()?.let { levels.indexOf(it) }?.takeIf { it >= 0 } ?: levels.lastIndex
        val keyword = call.query["keyword"]?.lowercase()
        val since = call.query["since"]?.toDoubleOrNull()
        val entries = KLLogManager.recentLogEntries().filter { entry ->
            val level = levels.indexOf(entry["level"]?.toString()?.lowercase()).let { if (it < 0) 0 else it }
            val text = (entry["text"] ?: entry["message"])?.toString().orEmpty()
            // keyword matches text or section case-insensitively; since keeps entries with a time
            // strictly greater, counting a missing time as 0.
            level <= maxLevel &&
                (keyword == null || text.lowercase().contains(keyword) || entry["section"]?.toString()?.lowercase()?.contains(keyword) == true) &&
                (since == null || ((entry["time"] as? Number)?.toDouble() ?: 0.0) > since)
        }.map { entry -> entry + ("message" to (entry["text"] ?: entry["message"])) }
        // Each kept entry gains a message key copied from text, or its own message, before paging
        // with a default limit of 100.
        return ok(page(entries, call, 100, "entries"))
    }

    // offset is clamped to at least 0 and limit to 1..5000; an offset past the end gives an empty
    // slice. Example: 250 items, offset 200, limit 100 give items 200 to 249, total 250 and no
    // next_offset, while offset 0 adds next_offset 100.
    private fun page(items: List<Any?>, call: Call, defaultLimit: Int, key: String): Map<String, Any?> {
        val offset = call.int("offset", 0).coerceAtLeast(0)
        val limit = call.int("limit", defaultLimit).coerceIn(1, 5000)
        val end = (offset + limit).coerceAtMost(items.size)
        val result = linkedMapOf<String, Any?>(key to items.subList(offset.coerceAtMost(items.size), end), "total" to items.size)
        if (end < items.size) result["next_offset"] = end
        return result
    }

    // Lowercased enum name, a form setLogLevel accepts back in any case.
    private fun logLevel(): Map<String, Any?> = mapOf("level" to KLLogManager.logLevel.name.lowercase())

    // level may come from body or query and must match a KLLogLevel name ignoring case, else 400.
    private fun setLogLevel(call: Call): KLControllerInProcessResponse {
        val name = call.string("level") ?: return failure(400, "bad_request", "level is required")
        val level = KLLogLevel.entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            ?: return failure(400, "bad_request", "unknown level $name")
        KLLogManager.setLogLevel(level)
        return ok(logLevel())
    }

    // MARK: policies

    private fun policies(call: Call): Map<String, Any?> {
        // Group data comes from KLSJSControl; entries of policyGroups that are not maps are
        // dropped.
        val control = KLSJSControl()
        val groups = (control.getPolicyGroups()["policyGroups"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        val wanted = call.query["group"]
        // The group query parameter keeps only the group with that exact name; each shown group
        // gains items, one name map per policy name.
        val shown = groups.filter { wanted == null || it["name"] == wanted }.map { group ->
            group + ("items" to (group["policyNames"] as? List<*>).orEmpty().map { mapOf("name" to it) })
        }
        // selectable_groups keeps only shown groups whose names belong to a selectable group
        // factory, paired with their selectedPolicy.
        val selectable = KLPolicyManager.selectablePolicyGroupFactories.map { it.name }.toSet()
        val result = linkedMapOf<String, Any?>(
            "groups" to shown,
            "selectable_groups" to shown.filter { it["name"] in selectable }.map { mapOf("name" to it["name"], "selected" to it["selectedPolicy"]) },
            // The global policy's choices and the one chosen, as the app's remote dashboard reads them.
            "selectable_policies" to KLPolicyManager.selectablePolicyFactories.map { mapOf("name" to it.name) },
            "select_policy_factory" to KLPolicyManager.selectPolicyFactory?.name,
        )
        // The flat list of configured policies is added only when no group filter is given.
        if (wanted == null) result["policies"] = KLPolicyManager.oriPolicies.map { mapOf("name" to it.name, "type" to it.type.name) }
        return result
    }

    // Plain policies are searched first, so a policy shadows a group of the same name; a policy's
    // map passes through KLControlCredentialPass.safeObject before it is returned, and a name
    // matching neither answers 404.
    private fun policyDetail(name: String?): KLControllerInProcessResponse {
        if (name == null) return failure(400, "bad_request", "name is required")
        KLPolicyManager.oriPolicies.firstOrNull { it.name == name }?.let { policy ->
            return ok(KLControlCredentialPass.safeObject(mapOf("name" to policy.name, "type" to policy.type.name, "line" to policy.oriString)))
        }
        KLPolicyManager.oriPolicyGroups.firstOrNull { it.name == name }?.let { group ->
            return ok(mapOf("name" to group.name, "type" to group.type.name, "policies" to group.policyNames, "line" to group.oriString))
        }
        return failure(404, "not_found", "no policy named $name")
    }

    // Only groups whose factory is a KLSelectAdapterFactory can change; the policy is matched by
    // exact name among selectableFactories and its position written to selectedIndex, and the
    // answer echoes the request.
    fun selectPolicyForGroup(group: String, policy: String?): KLControllerInProcessResponse {
        val name = policy ?: return failure(400, "bad_request", "policy is required")
        val factory = KLPolicyManager.selectablePolicyGroupFactories.firstOrNull { it.name == group } as? KLSelectAdapterFactory
            ?: return failure(404, "not_found", "no selectable group named $group")
        val index = factory.selectableFactories().indexOfFirst { it.name == name }
        if (index < 0) return failure(404, "not_found", "$group has no policy named $name")
        factory.selectedIndex = index
        return ok(mapOf("group" to group, "policy" to name))
    }

    // MARK: rules

    private fun rulesRoute(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        return when {
            // GET /api/rules pages current rules filtered by a case-insensitive substring of their
            // text, 200 per page by default.
            call.method == "GET" && s.size == 1 -> {
                // User rules are compared by text, so a configuration rule with identical text is
                // also labelled user.
                val userRules = KLRuleManager.userRules().map { it.toString() }.toSet()
                val filter = call.query["filter"]?.lowercase()
                val rules = KLRuleManager.currentRulesSnapshot().map { it to it.toString() }
                    .filter { filter == null || it.second.lowercase().contains(filter) }
                val shown = page(rules, call, 200, "rules")
                // page returns slices of the list it was given, so this cast recovers the rule
                // objects for the current page.
                @Suppress("UNCHECKED_CAST")
                val pageRules = shown["rules"] as List<Pair<KLRule, String>>
                // rules is replaced by the line texts, and rule_regions runs parallel with one
                // label per line: user first, then runtime for injected rules, else configuration.
                ok(shown + mapOf(
                    "rules" to pageRules.map { it.second },
                    "rule_regions" to pageRules.map { (rule, line) ->
                        when {
                            line in userRules -> "user"
                            rule.runtimeInjected -> "runtime"
                            else -> "configuration"
                        }
                    },
                ))
            }
            // POST /api/rules/match fills a KLConnectSession from body or query fields and asks
            // KLRuleManager which rule it would match; policy is that rule's direction, and no
            // match answers matched false with nulls.
            call.method == "POST" && s.getOrNull(1) == "match" -> {
                val session = KLConnectSession().apply {
                    host = call.string("host")
                    port = call.int("port", 0)
                    ipAddress = call.string("ip")
                    url = call.string("url")
                    processName = call.string("process")
                    processPath = call.string("process_path")
                    srcIP = call.string("src_ip")
                    inboundType = call.string("in_type")
                    inboundUser = call.string("in_user")
                    inboundName = call.string("in_name")
                    networkType = call.string("network")
                    wifiSSID = call.string("ssid")
                    wifiBSSID = call.string("bssid")
                    // from_tun is set only when bool returns true; a missing or unrecognised value
                    // means false.
                    fromTUN = call.bool("from_tun") == true
                }
                val rule = KLRuleManager.dryRunRuleOf(session, true)
                ok(mapOf("matched" to (rule != null), "rule" to rule?.toString(), "policy" to rule?.direction))
            }
            // /api/rules/user: GET lists, PUT replaces, POST appends and DELETE clears the user
            // rules.
            s.getOrNull(1) == "user" -> when (call.method) {
                "GET" -> ok(mapOf("rules" to KLRuleManager.userRules().map { it.toString() }))
                "PUT", "POST" -> {
                    // Non-string array entries are dropped; a missing or non-array rules field
                    // answers 400, while an empty array is accepted.
                    val lines = (call.body["rules"] as? List<*>)?.mapNotNull { it as? String }
                        ?: return failure(400, "bad_request", "rules must be an array of rule lines")
                    // A malformed line throws from the parser; it answers as an invalid rule.
                    val rules = lines.map { line ->
                        runCatching { KLRule(line) }.getOrElse { return failure(422, "invalid_rule", "$line: ${it.message}") }
                    }
                    // Parsing can also record an error without throwing; the first such rule
                    // rejects the whole batch, so nothing is stored unless every line is valid.
                    rules.firstOrNull { it.error != null }?.let { return failure(422, "invalid_rule", "${it.oriString}: ${it.error}") }
                    // The change record from the rule manager tells the tunnel manager which open
                    // connections it reroutes; after PUT or POST those are always closed.
                    val change = if (call.method == "PUT") KLRuleManager.setUserRules(rules) else KLRuleManager.appendUserRules(rules)
                    KLTunnelManager.closeTunnelsReroutedByChange(change)
                    ok(mapOf("rules" to KLRuleManager.userRules().map { it.toString() }))
                }
                "DELETE" -> {
                    val change = KLRuleManager.setUserRules(emptyList())
                    // close_rerouted=false in the query leaves existing tunnels open; any other
                    // value, or none, closes them.
                    if (call.query["close_rerouted"] != "false") KLTunnelManager.closeTunnelsReroutedByChange(change)
                    ok(mapOf("rules" to emptyList<String>()))
                }
                else -> null
            }
            else -> null
        }
    }

    // MARK: connections

    private fun connectionsRoute(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        // GET /api/connections filters live tunnel snapshots and returns all of them unpaged, with
        // total being the filtered count.
        if (s.size == 1 && call.method == "GET") {
            val active = filtered(KLTunnelManager.currentTunnelRecordSnapshots(), call)
            return ok(mapOf("connections" to KLControlCredentialPass.safeObject(active), "total" to active.size))
        }
        // History is cursor-paged: limit is 1..1000 with default 50, and cursor is a before value
        // taken from a previous next_cursor.
        if (s.getOrNull(1) == "history" && call.method == "GET") {
            val limit = call.int("limit", 50).coerceIn(1, 1000)
            val before = call.query["cursor"]?.toLongOrNull()
            val page = KLRecordManager.closedRecordJSONPage("last_count", count = limit, before = before)
            // Records whose stored JSON does not parse are skipped and filters apply after paging,
            // so a page may hold fewer than limit entries.
            val records = page?.objects.orEmpty().mapNotNull { runCatching { gson.fromJson<Map<String, Any?>>(it.json, mapType) }.getOrNull() }
            val result = linkedMapOf<String, Any?>("connections" to KLControlCredentialPass.safeObject(filtered(records, call)))
            // next_cursor appears only when the record manager reports more records.
            if (page?.hasMore == true) result["next_cursor"] = page.nextCursor
            return ok(result)
        }
        // Any other second segment must be an integer id; a non-numeric one returns null and so
        // 404.
        val id = s.getOrNull(1)?.toIntOrNull() ?: return null
        return when (call.method) {
            "GET" -> {
                // GET looks in live tunnels first, then in closed records matching either id or
                // endId.
                val record = KLTunnelManager.currentTunnelRecordSnapshots().firstOrNull { (it["id"] as? Number)?.toInt() == id }
                    ?: KLRecordManager.closedRecords().firstOrNull { (it["id"] as? Number)?.toInt() == id || (it["endId"] as? Number)?.toInt() == id }
                    ?: return failure(404, "not_found", "no connection $id")
                ok(KLControlCredentialPass.safeObject(record))
            }
            "DELETE" -> if (KLTunnelManager.closeTunnel(id)) ok(mapOf("closed" to id)) else failure(404, "not_found", "no open connection $id")
            else -> null
        }
    }

    // Every given filter must hold: host and process match their listed fields by case-insensitive
    // substring, policy needs an exact policyName, and failed=1 keeps records with a close reason
    // other than Normal or Unknown.
    private fun filtered(records: List<Map<String, Any?>>, call: Call): List<Map<String, Any?>> {
        val host = call.query["host"]?.lowercase()
        val process = call.query["process"]?.lowercase()
        val policy = call.query["policy"]
        val failed = call.query["failed"] == "1"
        return records.filter { record ->
            (host == null || listOf("host", "SSLHost", "ipAddr").any { record[it]?.toString()?.lowercase()?.contains(host) == true }) &&
                (process == null || listOf("processName", "processPath", "bundleIdentifier").any { record[it]?.toString()?.lowercase()?.contains(process) == true }) &&
                (policy == null || record["policyName"] == policy) &&
                (!failed || record["closeReasonString"].let { it != null && it != "Normal" && it != "Unknown" })
        }
    }

    // filter matches against each record's JSON text lowercased, so it can hit any field; host
    // config and hosts file data are added unpaged beside the page.
    private fun dns(call: Call): Map<String, Any?> {
        val filter = call.query["filter"]?.lowercase()
        @Suppress("UNCHECKED_CAST")
        val records = (KLDNSManager.recordCOMSnapshot() as? List<Any?>).orEmpty()
            .filter { filter == null || gson.toJson(it).lowercase().contains(filter) }
        return page(records, call, 200, "records") + mapOf(
            "host_config" to KLDNSManager.hostConfigCOMSnapshot(),
            "host_file" to KLDNSManager.localHostsCOMSnapshot(),
        )
    }

    // MARK: configuration

    private fun currentText(): String? =
        KLRunManager.shadowConfiguration()?.generateConfigurationString(KLConfigurationExportMode.UserVisible)

    // First 8 bytes of the text's SHA-256 as 16 hex characters; PUT /api/config compares it to
    // detect that the profile changed since the client read it.
    private fun revisionOf(text: String): String =
        sha256(text).take(8).joinToString("") { "%02x".format(it) }

    // Checks in order: placeholder refusal 422, the first non-advisory parse error 422 with its
    // line number, engine refusal 409; advisory errors never block. Success answers the new
    // revision and persisted false.
    fun reloadConfigurationRoute(text: String): KLControllerInProcessResponse {
        KLControlCredentialPass.diagnosticPlaceholderRefusal(text)?.let { return failure(422, "placeholder", it) }
        // Parsed with the current shadow configuration as second argument, whereas validate passes
        // null.
        val configuration = KLConfiguration(text, KLRunManager.shadowConfiguration())
        configuration.errorLines.firstOrNull { !it.errorIsAdvisory }?.let {
            return failure(422, "invalid_configuration", "line ${it.lineNum}: ${it.error}")
        }
        if (!KLRunManager.reloadWithConfigurationAccepting(configuration)) {
            return failure(409, "reload_refused", "the engine refused the configuration")
        }
        // The revision is taken from the engine's regenerated text after reload, not from the
        // submitted text.
        return ok(mapOf("revision" to revisionOf(currentText().orEmpty()), "persisted" to false))
    }

    private fun configSectionRoute(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        // Every config route, validate included, needs a shadow configuration; without one it
        // answers 503.
        val text = currentText() ?: return notRunning()
        return when {
            s.size == 1 && call.method == "GET" -> ok(mapOf(
                "configuration" to text,
                "revision" to revisionOf(text),
                "server_info_redacted" to KLConfiguration.redactServerInfo,
            ))
            s.size == 1 && call.method == "PUT" -> {
                val replacement = call.body["configuration"] as? String ?: return failure(400, "bad_request", "configuration is required")
                // The client must send the revision it read; a stale or missing one answers 409
                // and nothing is reloaded.
                if (call.string("revision") != revisionOf(text)) return failure(409, "revision_mismatch", "the profile changed; read it again")
                reloadConfigurationRoute(replacement)
            }
            s.getOrNull(1) == "validate" && call.method == "POST" -> {
                val candidate = call.body["configuration"] as? String ?: return failure(400, "bad_request", "configuration is required")
                // Validation parses standalone with no base configuration and never reloads; valid
                // ignores advisory errors.
                val errors = KLConfiguration(candidate, null as KLConfiguration?).errorLines
                // Echoed line text is cut to VALIDATION_ECHO_LIMIT characters.
                ok(mapOf(
                    "valid" to errors.none { !it.errorIsAdvisory },
                    "errors" to errors.map { mapOf("line" to it.lineNum, "text" to it.oriString.take(KLControlCredentialPass.VALIDATION_ECHO_LIMIT), "error" to it.error, "advisory" to it.errorIsAdvisory) },
                ))
            }
            // Calls KLModuleManager.revertRuntimeEnabledStates, then reloads the current shadow
            // configuration and answers whether the engine accepted it.
            s.getOrNull(1) == "revert-runtime" && call.method == "POST" -> {
                val configuration = KLRunManager.shadowConfiguration() ?: return notRunning()
                KLModuleManager.revertRuntimeEnabledStates()
                ok(mapOf("reloaded" to KLRunManager.reloadWithConfigurationAccepting(configuration)))
            }
            // Lists the profile's sections with line count, per-section revision and read-only
            // reason.
            s.getOrNull(1) == "sections" && call.method == "GET" -> ok(mapOf(
                "sections" to KLConfigurationSections(text).sections.map { section ->
                    mapOf("name" to section.name, "occurrence" to section.occurrence, "lines" to section.lineCount,
                        "revision" to section.revision, "readonly" to section.readonlyReason)
                },
            ))
            s.getOrNull(1) == "section" -> {
                val sections = KLConfigurationSections(text)
                val name = call.query["name"].orEmpty()
                // name comes only from the query; occurrence counts from 1 and picks among
                // sections sharing a name, defaulting to the first.
                val occurrence = call.query["occurrence"]?.toIntOrNull() ?: 1
                val section = sections.sectionNamed(name, occurrence)
                    ?: return failure(404, "not_found", "no section [$name] #$occurrence")
                when (call.method) {
                    "GET" -> ok(mapOf("name" to section.name, "occurrence" to section.occurrence,
                        "content" to section.content, "revision" to section.revision, "readonly" to section.readonlyReason))
                    "PUT" -> {
                        // A non-null read-only reason blocks the edit with 409, using that reason
                        // as the message.
                        section.readonlyReason?.let { return failure(409, "readonly_section", it) }
                        val content = call.body["content"] as? String ?: return failure(400, "bad_request", "content is required")
                        // The new body replaces the section within the whole profile text, which
                        // then goes through the same checks and reload as a full replacement.
                        reloadConfigurationRoute(sections.textReplacingBodyOfSection(section, content))
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    // MARK: modules, rewrites, MITM, scripts

    private fun modulesRoute(call: Call): KLControllerInProcessResponse? {
        // The id comes from KLModuleManager in the form the item route looks modules up by.
        fun describe(module: KLModule, withText: Boolean = false) = mapOf(
            "id" to KLModuleManager.identifierForModule(module),
            "name" to module.name,
            "enabled" to module.enabled,
            "source" to module.sourceURL?.toString(),
        )
        val s = call.segments
        return when {
            s.size == 1 && call.method == "GET" -> ok(mapOf("modules" to KLModuleManager.allModules().map { describe(it) }))
            // /api/modules/item takes id from body or query, not the path; an unknown id answers
            // 404.
            s.getOrNull(1) == "item" -> {
                val module = KLModuleManager.moduleWithID(call.string("id"))
                    ?: return failure(404, "not_found", "no module with that id")
                when (call.method) {
                    "GET" -> ok(describe(module, true))
                    "PUT" -> {
                        val enabled = call.bool("enabled") ?: return failure(400, "bad_request", "enabled must be a boolean")
                        // Enabling and disabling go through KLModuleManager; the answer describes
                        // the same module object afterwards.
                        if (enabled) KLModuleManager.enableModule(module) else KLModuleManager.disableModule(module)
                        ok(describe(module))
                    }
                    else -> null
                }
            }
            else -> null
        }
    }

    /** The runtime rule families, named as [KLRuntimeRuleOverrides] notes them. */
    private fun rewritesRoute(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        // GET /api/rewrites lists each family's rules with ids through
        // KLControlCredentialPass.safeMap; header rewrites follow redactServerInfo.
        if (call.method == "GET" && s.size == 1) {
            val redact = KLConfiguration.redactServerInfo
            return ok(KLControlCredentialPass.safeMap(mapOf(
                KLRuntimeRuleOverrides.FAMILY_URL_REWRITE to KLURLRewriteManager.currentURLRewrites().map { mapOf("id" to it.id, "rule" to it.toString()) },
                KLRuntimeRuleOverrides.FAMILY_HEADER_REWRITE to KLHeaderRewriteManager.currentHeaderRewrites().map { mapOf("id" to it.id, "rule" to it.toConfigurationString(redact)) },
                KLRuntimeRuleOverrides.FAMILY_BODY_REWRITE to KLBodyRewriteManager.currentBodyRewrites().map { mapOf("id" to it.id, "rule" to it.oriString) },
                KLRuntimeRuleOverrides.FAMILY_MOCK to KLMockManager.currentMocks().map { mapOf("id" to it.id, "rule" to it.toString()) },
            )))
        }
        val family = s.getOrNull(1) ?: return null
        // Built once so every unknown-family branch below can return it.
        val unknownFamily = failure(404, "unknown_family", "no rewrite family $family")
        return when {
            call.method == "POST" && s.size == 2 -> {
                val line = call.string("rule") ?: return failure(400, "bad_request", "rule is required")
                // Each family parses its own way; a parse exception or null result falls through
                // to 422 invalid_rule, and a mock with non-empty error text counts as invalid too.
                val id = when (family) {
                    KLRuntimeRuleOverrides.FAMILY_URL_REWRITE ->
                        runCatching { KLURLRewrite(line) }.getOrNull()?.let { KLURLRewriteManager.addURLRewrite(it).id }
                    KLRuntimeRuleOverrides.FAMILY_HEADER_REWRITE ->
                        runCatching { KLHeaderRewrite(line) }.getOrNull()?.let { KLHeaderRewriteManager.addHeaderRewrite(it).id }
                    // KLBodyRewrite.parse runs outside runCatching, so an exception there reaches
                    // handleInProcessAPI and answers 500.
                    KLRuntimeRuleOverrides.FAMILY_BODY_REWRITE -> KLBodyRewriteManager.addBodyRewrite(KLBodyRewrite.parse(line))?.id
                    KLRuntimeRuleOverrides.FAMILY_MOCK -> runCatching { KLMock(line) }.getOrNull()
                        ?.takeIf { it.error.isNullOrEmpty() }?.let { KLMockManager.addMock(it).id }
                    else -> return unknownFamily
                } ?: return failure(422, "invalid_rule", "not a $family rule: $line")
                // KLRuntimeRuleOverrides notes the family after each successful add or remove.
                KLRuntimeRuleOverrides.note(family)
                ok(mapOf("added" to true, "id" to id))
            }
            call.method == "DELETE" && s.size == 3 -> {
                // DELETE /api/rewrites/<family>/<id> needs an integer id, else 400; the remove
                // call's result is not used, so the answer echoes the id whether or not it
                // existed.
                val id = s[2].toIntOrNull() ?: return failure(400, "bad_request", "id must be a number")
                when (family) {
                    KLRuntimeRuleOverrides.FAMILY_URL_REWRITE -> KLURLRewriteManager.removeURLRewriteByID(id)
                    KLRuntimeRuleOverrides.FAMILY_HEADER_REWRITE -> KLHeaderRewriteManager.removeHeaderRewriteByID(id)
                    KLRuntimeRuleOverrides.FAMILY_BODY_REWRITE -> KLBodyRewriteManager.removeBodyRewriteById(id)
                    KLRuntimeRuleOverrides.FAMILY_MOCK -> KLMockManager.removeMockByID(id)
                    else -> return unknownFamily
                }
                KLRuntimeRuleOverrides.note(family)
                ok(mapOf("removed" to id))
            }
            else -> null
        }
    }

    private fun mitmRoute(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        return when {
            // GET /api/mitm/hosts lists hosts; POST adds one and answers the form KLMITMManager
            // stored, a null meaning the host was rejected with 422.
            call.method == "GET" && s.size == 2 -> ok(mapOf("hosts" to KLMITMManager.currentHosts()))
            call.method == "POST" && s.size == 2 -> {
                val host = call.string("host") ?: return failure(400, "bad_request", "host is required")
                val stored = KLMITMManager.addHost(host) ?: return failure(422, "invalid_host", "not a MITM host: $host")
                KLRuntimeRuleOverrides.note("mitm")
                ok(mapOf("host" to stored, "hosts" to KLMITMManager.currentHosts()))
            }
            // DELETE /api/mitm/hosts/<host> takes the host from the decoded path segment; 404 when
            // nothing was removed.
            call.method == "DELETE" && s.size == 3 -> {
                if (!KLMITMManager.removeHost(s[2])) return failure(404, "not_found", "no MITM host ${s[2]}")
                KLRuntimeRuleOverrides.note("mitm")
                ok(mapOf("hosts" to KLMITMManager.currentHosts()))
            }
            else -> null
        }
    }

    // Only names listed as generic scripts can run, others answer 404; executed false is answered
    // as 403 not_licensed.
    private fun runScript(call: Call): KLControllerInProcessResponse {
        val name = call.string("name") ?: return failure(400, "bad_request", "name is required")
        if (name !in KLSJSScriptManager.shared.genericScriptNames()) return failure(404, "not_found", "no generic script named $name")
        val result = KLSJSScriptManager.shared.executeGenericScriptNamed(name)
        if (!result.executed) return failure(403, "not_licensed", "scripts do not run in this edition")
        return ok(mapOf("name" to name, "action" to result.action.name, "result" to result.result))
    }

    // MARK: diagnostics

    private fun diagnosticsRoute(call: Call): KLControllerInProcessResponse? {
        val s = call.segments
        return when (s.getOrNull(1)) {
            "dns-query" -> {
                val domain = call.string("domain") ?: return failure(400, "bad_request", "domain is required")
                // The callback may run on another thread; countDown before await returns makes its
                // write visible here, and after 10 seconds without it the preset timed_out answer
                // is returned.
                val latch = CountDownLatch(1)
                var answer: Map<String, Any?> = mapOf("domain" to domain, "addresses" to emptyList<String>(), "timed_out" to true)
                // Queries IPv4 records only.
                KLDNSManager.query(domain, KLDNSRecordType.IPv4) { success, cached, addresses, _ ->
                    answer = mapOf("domain" to domain, "success" to success, "cached" to cached, "addresses" to addresses)
                    latch.countDown()
                }
                latch.await(10, TimeUnit.SECONDS)
                ok(answer)
            }
            "ping" -> {
                val host = call.string("host") ?: return failure(400, "bad_request", "host is required")
                // A port outside 1..65535, or none, uses 80.
                val port = call.int("port", 0).takeIf { it in 1..65535 } ?: 80
                val started = System.nanoTime()
                // A TCP connect with a 5 second timeout; reachable is true when it succeeds, and
                // latency includes resolving the host, which InetSocketAddress does when
                // constructed.
                val reached = runCatching { Socket().use { it.connect(InetSocketAddress(host, port), 5000) } }.isSuccess
                ok(mapOf("host" to host, "port" to port, "reachable" to reached,
                    "latency_ms" to if (reached) (System.nanoTime() - started) / 1_000_000 else null))
            }
            "geoip" -> {
                val address = call.string("address") ?: return failure(400, "bad_request", "address is required")
                // A hostname is resolved to one address for the lookups; if resolution fails the
                // input is looked up unchanged.
                val ip = runCatching { java.net.InetAddress.getByName(address).hostAddress }.getOrNull() ?: address
                ok(mapOf("address" to address, "ip" to ip, "country" to KLGEOIP.lookupCountryCode(ip),
                    "asn" to KLASN.lookupASN(ip), "organization" to KLASN.lookupOrganization(ip)))
            }
            "internet-test" -> {
                // Needs a shadow configuration and a non-blank internet-test-url, else 503 or 422.
                val configuration = KLRunManager.shadowConfiguration() ?: return notRunning()
                val url = configuration.internetTestURL.trim().takeIf { it.isNotEmpty() }
                    ?: return failure(422, "not_configured", "the profile sets no internet-test-url")
                val latch = CountDownLatch(1)
                var answer: Map<String, Any?> = mapOf("url" to url, "success" to false, "error" to "timed out")
                val started = System.nanoTime()
                // The route waits up to 15 seconds; if no callback arrives by then, the preset
                // timed-out failure is returned.
                KLURLSession.dataTaskWithURL(URL(url), 10.0) { result ->
                    answer = mapOf("url" to url, "success" to (result.error == null), "status_code" to result.response?.statusCode,
                        "latency_ms" to (System.nanoTime() - started) / 1_000_000, "error" to result.error?.message)
                    latch.countDown()
                }.resume()
                latch.await(15, TimeUnit.SECONDS)
                ok(answer)
            }
            "egress-probe" -> {
                // Waits up to 30 seconds for the probe; without a callback, ip stays null with
                // error timed out.
                val latch = CountDownLatch(1)
                var answer: Map<String, Any?> = mapOf("ip" to null, "error" to "timed out")
                KLEgressIPDetector.probeWithCompletion { ip, error ->
                    answer = mapOf("ip" to ip, "error" to error?.message)
                    latch.countDown()
                }
                latch.await(30, TimeUnit.SECONDS)
                ok(answer)
            }
            "url-test", "group-test" -> {
                // Serves url-test and group-test alike, taking the policy name from the third path
                // segment.
                val name = s.getOrNull(2) ?: return failure(400, "bad_request", "a policy name is required")
                // Selectable groups are searched before selectable policies, by exact name; only
                // factories that are KLLatencyTestingFactory can be tested.
                val factory = (KLPolicyManager.selectablePolicyGroupFactories + KLPolicyManager.selectablePolicyFactories)
                    .firstOrNull { it.name == name } ?: return failure(404, "not_found", "no policy named $name")
                (factory as? KLLatencyTestingFactory)?.triggerLatencyTest()
                    ?: return failure(422, "not_testable", "$name cannot run a URL test")
                // The answer reports only that a test was triggered, not its result.
                ok(mapOf("policy" to name, "started" to true))
            }
            else -> null
        }
    }

    // Non-loopback, non-link-local addresses of every interface, IPv4 and IPv6 alike; any error
    // while listing interfaces gives an empty list.
    private fun localAddresses(): List<String> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress }.mapNotNull { it.hostAddress }
    }.getOrDefault(emptyList())
}
