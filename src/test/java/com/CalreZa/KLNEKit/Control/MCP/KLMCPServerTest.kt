package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.ControlTestSupport
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class KLMCPServerTest {
    companion object {
        private val port = ControlTestSupport.freePort()
        private val url = "http://127.0.0.1:$port/mcp"
        private val auth = mapOf("Authorization" to "Bearer mcp-secret")

        @BeforeClass @JvmStatic
        fun start() {
            ControlTestSupport.startEngine("external-mcp-server = 127.0.0.1:$port\nexternal-http-secret = mcp-secret")
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()

        private fun rpc(id: Int, method: String, params: String = "{}") =
            ControlTestSupport.http("POST", url, """{"jsonrpc":"2.0","id":$id,"method":"$method","params":$params}""", auth)
    }

    @Test
    fun initializeListAndCallTools() {
        assertTrue(KLMCPServer.getRunning())
        val initialize = rpc(1, "initialize", """{"protocolVersion":"2025-06-18"}""")
        assertEquals(200, initialize.status)
        val info = initialize.json["result"].asJsonObject
        assertEquals("2025-06-18", info["protocolVersion"].asString)
        assertEquals("chute", info["serverInfo"].asJsonObject["name"].asString)

        val tools = rpc(2, "tools/list").json["result"].asJsonObject["tools"].asJsonArray
        assertEquals(51, tools.size())
        assertTrue(tools.any { it.asJsonObject["name"].asString == "set_outbound_mode" })

        val call = rpc(3, "tools/call", """{"name":"set_outbound_mode","arguments":{"mode":"direct"}}""")
        assertFalse(call.json["result"].asJsonObject["isError"].asBoolean)
        assertEquals(KLOutboundMode.Direct, KLPolicyManager.outboundMode)

        val status = rpc(4, "tools/call", """{"name":"get_status","arguments":{}}""").json["result"].asJsonObject
        assertFalse(status["isError"].asBoolean)
        assertEquals("direct", status["structuredContent"].asJsonObject["status"].asJsonObject["outbound_mode"].asString)
        rpc(5, "tools/call", """{"name":"set_outbound_mode","arguments":{"mode":"rule"}}""")
    }

    @Test
    fun transportAndJSONRPCErrors() {
        assertEquals(401, ControlTestSupport.http("POST", url, """{"jsonrpc":"2.0","id":1,"method":"ping"}""").status)
        assertEquals(401, ControlTestSupport.http("POST", url, """{"jsonrpc":"2.0","id":1,"method":"ping"}""",
            mapOf("Authorization" to "Bearer nope")).status)
        assertEquals(405, ControlTestSupport.http("GET", url, headers = auth).status)
        assertEquals(404, ControlTestSupport.http("POST", "http://127.0.0.1:$port/other", "{}", auth).status)
        // HttpURLConnection drops an Origin header; java.net.http sends it.
        val foreign = HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer mcp-secret")
            .header("Origin", "http://evil.example").POST(HttpRequest.BodyPublishers.ofString("{}")).build()
        assertEquals(403, HttpClient.newHttpClient().send(foreign, HttpResponse.BodyHandlers.ofString()).statusCode())
        // The event-stream path refuses a foreign page too.
        val call = """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"watch_events","arguments":{},"_meta":{"progressToken":"p"}}}"""
        val stream = HttpRequest.newBuilder(URI(url)).header("Authorization", "Bearer mcp-secret")
            .header("Accept", "application/json, text/event-stream").header("Origin", "http://evil.example")
            .POST(HttpRequest.BodyPublishers.ofString(call)).build()
        val streamed = HttpClient.newHttpClient().send(stream, HttpResponse.BodyHandlers.ofInputStream())
        streamed.body().close()
        assertEquals(403, streamed.statusCode())

        val parse = ControlTestSupport.http("POST", url, "{", auth)
        assertEquals(400, parse.status)
        assertEquals(-32700, parse.json["error"].asJsonObject["code"].asInt)

        val batch = ControlTestSupport.http("POST", url, "[]", auth)
        assertEquals(-32600, batch.json["error"].asJsonObject["code"].asInt)

        val unknown = rpc(9, "resources/list")
        assertEquals(200, unknown.status)
        assertEquals(-32601, unknown.json["error"].asJsonObject["code"].asInt)

        val unknownTool = rpc(10, "tools/call", """{"name":"no_such_tool"}""").json["result"].asJsonObject
        assertTrue(unknownTool["isError"].asBoolean)

        // A notification (no id) is accepted and never answered with a body.
        val notification = ControlTestSupport.http("POST", url, """{"jsonrpc":"2.0","method":"notifications/initialized"}""", auth)
        assertEquals(202, notification.status)
    }
}
