/*
 * Runs the management HTTP server on the JDK HttpServer, with every request going through handle
 * on a pool of four threads. start stores the secret, loads the HTML page once, then binds and
 * starts the server. handle answers the health probe without credentials, checks credentials for
 * every other path, and routes to the page, state, logs, apply, restart, DNS-lookup and TCP-test
 * endpoints. Replies are built as maps and written by respondJson through respond, and handle
 * closes each exchange in finally. token, server and page are shared by all worker threads and are
 * written only by start and stop.
 */
package com.CalreZa.KLNEKit.Daemon

import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLDNSRecordType
import com.CalreZa.KLNEKit.DNS.KLDNSUpstreamRole
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import threading.newThread
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

//
// The management web server on the JDK `HttpServer`.
//
// It serves one HTML page from the jar's resources plus a small JSON API. Everything
// except `/healthz` sits behind a single check of the fixed secret.
//
object KLDaemonWeb {

  // setup
  private val gson: Gson = GsonBuilder()
    .disableHtmlEscaping()
    .create()

  private var token = ""                  // the only accepted secret
  private var server: HttpServer? = null
  /**
   * Read once in start, so a changed resource is served only after the next start.
   */
  private var page = ""

  // establish — open the socket and start answering
  fun start(host: String, port: Int, secret: String) {
    // Set before the server starts, so the first request is already checked against the new
    // secret.
    token = secret
    page = readPage()
    val srv = HttpServer.create(InetSocketAddress(host, port), 0)
    // A DNS wait or TCP connect can hold a worker for up to 6 s, so a fifth concurrent request
    // waits for a free thread.
    srv.executor = Executors.newFixedThreadPool(4) { r -> newThread(r, "", true) }   // concurrency 4
    srv.createContext("/") { handle(it) }
    srv.start()
    server = srv
  }

  // stop — release the port
  fun stop() {
    // A delay of 0 closes the listener without waiting for exchanges still in progress.
    server?.stop(0)
    server = null
  }

  private fun handle(ex: HttpExchange) {
    try {
      val path = ex.requestURI.path
      // Checked before authorization so a probe needs no credentials, and it gets an empty body.
      if (path == "/healthz") { respond(ex, 200, "", "text/plain; charset=utf-8"); return }

      // Unknown paths also land here first, so a request without credentials gets 401 rather than
      // 404.
      if (!authorized(ex)) {
        ex.responseHeaders.add("WWW-Authenticate", "Basic realm=\"KLNE-Daemon\"")
        respondJson(ex, 401, mapOf("" to false, "message" to ""))
        return
      }

      when {
        // The branches are tested top to bottom, so an API path called with the wrong method falls
        // through to the 404 branch.
        path == "/" || path == "/index.html" || path == "" -> respond(ex, 200, page, "text/html; charset=utf-8")
        path == "/api/state" -> respondJson(ex, 200, state())
        path == "/api/logs" -> {
          // A missing or non-numeric limit falls back to 200, so "?limit=abc" asks for 200 lines.
          val n = query(ex, "limit")?.toIntOrNull() ?: 200
          respondJson(ex, 200, mapOf("" to true, "lines" to KLDaemon.logLines(n)))
        }
        path == "/api/apply" && ex.requestMethod.equals("POST", ignoreCase = true) -> {
          val ct = ex.requestHeaders.getFirst("Content-Type") ?: ""
          // The match is a case-insensitive substring test, so "application/json; charset=utf-8"
          // is accepted.
          if (!ct.contains("application/json", true)) {
            respondJson(ex, 415, mapOf("" to false, "message" to "需要 application/json"))
            return
          }
          // readBody has already written the 413 reply, and finally still closes the exchange.
          val raw = readBody(ex) ?: return   // already answered 413
          val settings: KLDaemonSettings? = try {
            gson.fromJson(raw, KLDaemonSettings::class.java)
          } catch (e: Exception) {
            respondJson(ex, 400, mapOf("" to false, "message" to "请求不是合法的配置：${e.message}")); return
          }
          // Gson returns null for an empty body rather than throwing, so this case needs its own
          // 400.
          if (settings == null) {
            respondJson(ex, 400, mapOf("" to false, "message" to "")); return
          }
          // Blank PSKs are filled from the stored settings before apply. The reply carries the
          // state as it stands after apply, with 400 when apply reports failure.
          val result = KLDaemon.apply(mergeSecrets(settings))
          respondJson(
            ex,
            if (result.ok) 200 else 400,
            mapOf("" to result.ok, "message" to result.message, "details" to result.details, "state" to state())
          )
        }
        path == "/api/restart" && ex.requestMethod.equals("POST", ignoreCase = true) -> {
          // Re-applies the currently stored settings unchanged, and a failure is reported as 500.
          val result = KLDaemon.apply(KLDaemon.settings)
          respondJson(
            ex,
            if (result.ok) 200 else 500,
            mapOf("" to result.ok, "message" to result.message, "state" to state())
          )
        }
        path == "/api/dns" && ex.requestMethod.equals("GET", ignoreCase = true) -> {
          // A missing name becomes an empty string, which queryDns rejects.
          respondJson(ex, 200, queryDns(query(ex, "name") ?: ""))
        }
        path == "/api/test" && ex.requestMethod.equals("POST", ignoreCase = true) -> {
          val raw = readBody(ex)
          if (raw == null) return
          // Malformed JSON or a non-object gives a null body, so host becomes "" and port 0, and
          // testTcp rejects them inside a 200 reply. A non-primitive host throws and ends in the
          // 500 handler.
          val body = runCatching { JsonParser.parseString(raw).asJsonObject }.getOrNull()
          val host = body?.get("host")?.asString?.trim() ?: ""
          val port = body?.get("port")?.asInt ?: 0
          respondJson(ex, 200, testTcp(host, port))
        }
        else -> respondJson(ex, 404, mapOf("" to false, "message" to "没有这个接口"))
      }
    } catch (e: Exception) {
      // Headers may already be sent when the exception arose, so a second reply can throw and is
      // swallowed here.
      runCatching {
        respondJson(ex, 500, mapOf("" to false, "message" to (e.message ?: e.javaClass.simpleName)))
      }
    } finally {
      // Runs on every path, including the early returns after 401, 413 and 415.
      ex.close()
    }
  }

  /// The web UI can't read a stored PSK back out of the API (the JSON never carries it), so an
  /// edit round-trip arrives with the field blank. A blank secret means "keep the stored one"
  // : match by id, substitute only when the incoming field is blank.
  private fun mergeSecrets(incoming: KLDaemonSettings): KLDaemonSettings {
    val stored = KLDaemon.settings
    // Only a node with a non-empty id that matches a stored id inherits PSKs, and the incoming
    // node objects are changed in place.
    incoming.nodes.forEach { node ->
      val old = stored.nodes.firstOrNull { it.id.isNotEmpty() && it.id == node.id }
      if (node.serverPSK.isBlank() && old != null) node.serverPSK = old.serverPSK
      if (node.userPSK.isBlank() && old != null) node.userPSK = old.userPSK
    }
    return incoming
  }

  // dns test — run a real query through KLDNSManager with the proxy server's upstream role
  private fun queryDns(rawName: String): Map<String, Any?> {
    // A trailing dot is dropped, so "example.com." is looked up as "example.com", and 253
    // characters is the DNS name length limit.
    val name = rawName.trim().removeSuffix(".")
    if (name.isEmpty() || name.length > 253 || name.any { it.isWhitespace() || it == ',' || it == ';' })
      return mapOf("" to false, "message" to "")
    // The lookup goes through the running engine, so nothing is queried while it is stopped.
    if (!KLRunManager.running) return mapOf("" to false, "message" to "")

    // The callback may run on another thread, so the request thread blocks on the latch until it
    // counts down.
    val latch = CountDownLatch(1)
    val ips = AtomicReference<List<String>>(emptyList())
    var ok = false
    var local = false
    val started = System.nanoTime()
    try {
      KLDNSManager.query(name, KLDNSRecordType.All, KLDNSUpstreamRole.ProxyServer) { answered, fromLocal, listIP, _ ->
        ok = answered
        local = fromLocal
        ips.set(listIP)
        latch.countDown()
      }
    } catch (e: Exception) {
      return mapOf("" to false, "message" to (e.message ?: e.javaClass.simpleName))
    }
    // Wait at most 6 s for the callback.
    if (!latch.await(6, TimeUnit.SECONDS))
      // A callback that arrives after the timeout still writes its values, but this request has
      // already answered.
      return mapOf("" to false, "name" to name, "message" to "")

    // Elapsed nanoseconds become milliseconds, for example 1_500_000_000 ns gives 1500, and the
    // figure includes the time spent waiting on the callback.
    val millis = (System.nanoTime() - started) / 1_000_000
    val answers = ips.get()
    return mapOf(
      "" to ok,
      "name" to name,
      "" to answers,
      "local" to local,
      "millis" to millis,
      "message" to when {
        ok -> ""
        else -> "解析失败（NXDOMAIN 或上游不可达）"
      }
    )
  }

  // raw TCP reachability of host:port from this machine
  private fun testTcp(host: String, port: Int): Map<String, Any?> {
    // Port 0, which is what a missing port in the request body produces, fails the range check.
    if (host.isBlank() || port !in 1..65535)
      return mapOf("" to false, "message" to "地址或端口无效")
    val started = System.nanoTime()
    return try {
      // Only the connect is tried, with a 6000 ms timeout, and use closes the socket at once
      // without sending data.
      Socket().use { s -> s.connect(InetSocketAddress(host, port), 6000) }
      val ms = (System.nanoTime() - started) / 1_000_000
      // The message carries the elapsed milliseconds as text.
      mapOf("" to true, "message" to "$ms", "millis" to ms)
    } catch (e: Exception) {
      mapOf("" to false, "message" to (e.message ?: e.javaClass.simpleName))
    }
  }

  private fun state(): Map<String, Any?> {
    val settings = KLDaemon.settings
    var nodes = settings.nodes.map {
      // Each node is serialized with gson, then its PSK fields are replaced by presence flags, so
      // an empty PSK reports false.
      val obj = gson.toJsonTree(it).asJsonObject
      obj.add("hasServerPSK", JsonPrimitive(it.serverPSK.isNotEmpty()))
      obj.add("hasUserPSK", JsonPrimitive(it.userPSK.isNotEmpty()))
      obj.add("hasLongPSKs", JsonPrimitive(it.hasLongPSKs()))
      obj.remove("serverPSK"); obj.remove("")
      obj
    }
    // socksPort is the port actually bound, and it can differ from the configured one.
    return mapOf(
      "" to true,
      "version" to "0.1.0",
      "running" to KLRunManager.running,
      "engineError" to KLDaemon.lastError,
      "applying" to KLDaemon.applying,
      "socksListening" to KLProxyServerManager.isSOCKS5ProxyServerRunning(),
      "socksInterface" to KLProxyServerManager.socksInterface(),
      "socksPort" to KLDaemon.boundSocksPort(),
      "configuredSocksPort" to settings.socksPort,                        // what the saved settings ask for
      "logLevel" to settings.logLevel,
      "activeNodeId" to settings.activeNodeId,
      "activeNodeName" to (settings.activeNode()?.name ?: ""),
      "uptimeSeconds" to KLDaemon.uptimeSeconds(),
      "pid" to ProcessHandle.current().pid(),
      "dataDir" to KLDaemon.store.dataDir.absolutePath,
      "nodes" to nodes
    )
  }

  private const val INDEX_HTML_RESOURCE = "/KLNEKit/Daemon/index.html"

  /// The page itself: one static file inside the jar.
  private fun readPage(): String {
    // The leading slash makes the path resolve from the classpath root.
    val stream = KLDaemonWeb::class.java.getResourceAsStream(INDEX_HTML_RESOURCE)
      ?: return "<h1>KLNE-Daemon</h1><p>index.html missing from the jar.</p>"
    return stream.use { it.readBytes().toString(Charsets.UTF_8) }
  }

  // http — plumbing
  private const val MAX_BODY = 512 * 1024

  private fun authorized(ex: HttpExchange): Boolean {
    val header = ex.requestHeaders.getFirst("Authorization")
    // The scheme test ignores case, and substring(6) skips the six characters of "Basic ".
    val password = if (header != null && header.startsWith("Basic ", ignoreCase = true)) {
      // Everything up to the FIRST colon: username (ignored), then the password.
      runCatching {
        // Undecodable base64 gives null and so a rejection, while a decoded value with no colon
        // gives an empty password.
        String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8)
      }.getOrNull()?.substringAfter(':', "")
    } else {
      ex.requestHeaders.getFirst("")
    }
    // No credentials at all means no access.
    if (password == null) return false
    return constantTimeEquals(password, token)
  }

  private fun constantTimeEquals(a: String, b: String): Boolean {
    // Both sides are compared as UTF-8 bytes, so non-ASCII secrets compare by their encoded form.
    val x = a.toByteArray(StandardCharsets.UTF_8)
    val y = b.toByteArray(StandardCharsets.UTF_8)
    return MessageDigest.isEqual(x, y)   // constant-time for equal lengths
  }

  private fun query(ex: HttpExchange, name: String): String? {
    // A request with no query string yields null for every name.
    val raw = ex.requestURI.rawQuery ?: return null
    return raw.split("&").mapNotNull { pair ->
      val kv = pair.split("=", limit = 2)
      // The first pair with a matching key wins, so "limit=5&limit=9" gives "5". Keys are compared
      // undecoded, and URLDecoder turns "+" into a space.
      if (kv.size == 2 && kv[0] == name) URLDecoder.decode(kv[1], StandardCharsets.UTF_8.name()) else null
    }.firstOrNull()
  }

  /// Drains the body, or answers 413 itself and returns null.
  private fun readBody(ex: HttpExchange): String? {
    val out = ByteArrayOutputStream()
    // use closes the request stream on every exit, including the early return after 413.
    ex.requestBody.use { input ->
      val buf = ByteArray(8192)
      var total = 0
      while (true) {
        val n = input.read(buf)
        if (n < 0) break
        total += n
        // The check runs before the write, so a body of exactly 524288 bytes is accepted and one
        // byte more is rejected. The reply is sent from here, so callers must not respond again.
        if (total > MAX_BODY) { respondJson(ex, 413, mapOf("" to false, "message" to "")); return null }
        out.write(buf, 0, n)
      }
    }
    return out.toString(StandardCharsets.UTF_8.name())
  }

  /**
   * Used for every reply, HTML and JSON alike.
   */
  private fun respond(ex: HttpExchange, code: Int, text: String, contentType: String) {
    val bytes = text.toByteArray(StandardCharsets.UTF_8)
    ex.responseHeaders.set("Content-Type", contentType)
    ex.responseHeaders.set("Cache-Control", "no-store")
    ex.responseHeaders.set("X-Content-Type-Options", "nosniff")
    // The length is the UTF-8 byte count, not the character count, and an empty text passes 0,
    // which the JDK server treats as chunked encoding with an empty body.
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.use { it.write(bytes) }
  }

  private fun respondJson(ex: HttpExchange, code: Int, value: Any?) {
    // gson has HTML escaping disabled, so characters such as < and > reach the client literally.
    val json = gson.toJson(value)
    respond(ex, code, json, "application/json; charset=utf-8")
  }
}
