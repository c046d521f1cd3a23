package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.ControlTestSupport
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.net.InetSocketAddress

class KLControllerServerTest {
    companion object {
        private val port = ControlTestSupport.freePort()
        private val base = "http://127.0.0.1:$port"
        private val auth = mapOf("Authorization" to "Bearer test-secret")
        /** The loopback peer of the diagnostics: an internet-test page and an egress-address answer. */
        private val peer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/generate_204") { it.sendResponseHeaders(204, -1); it.close() }
            createContext("/ip") { exchange ->
                val body = "192.0.2.9\n".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }

        @BeforeClass @JvmStatic
        fun start() {
            peer.start()
            ControlTestSupport.startEngine(
                "external-http-controller = 127.0.0.1:$port\nexternal-http-secret = test-secret\n" +
                    "internet-test-url = http://127.0.0.1:${peer.address.port}/generate_204",
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            KLEgressIPDetector.resetForTesting()
            peer.stop(0)
        }
    }

    @Test
    fun answersStatusAndSetsModeOverLoopback() {
        assertTrue(KLControllerServer.running)
        val status = ControlTestSupport.http("GET", "$base/api/status", headers = auth)
        assertEquals(200, status.status)
        assertTrue(status.json["ok"].asBoolean)
        assertTrue(status.json["data"].asJsonObject["running"].asBoolean)

        val mode = ControlTestSupport.http("PUT", "$base/api/mode", """{"mode":1}""", auth)
        assertEquals(200, mode.status)
        assertEquals("direct", mode.json["data"].asJsonObject["mode"].asString)
        assertEquals(KLOutboundMode.Direct, KLPolicyManager.outboundMode)
        ControlTestSupport.http("PUT", "$base/api/mode", """{"mode":"rule"}""", auth)
    }

    @Test
    fun refusesMissingOrWrongSecret() {
        for (headers in listOf(emptyMap(), mapOf("Authorization" to "Bearer wrong"), mapOf("Authorization" to "Basic dGVzdC1zZWNyZXQ="))) {
            val answer = ControlTestSupport.http("GET", "$base/api/status", headers = headers)
            assertEquals(401, answer.status)
            assertFalse(answer.json["ok"].asBoolean)
            assertEquals("unauthorized", answer.json["error"].asJsonObject["code"].asString)
        }
        // The web UI link carries the secret as a query token.
        assertEquals(200, ControlTestSupport.http("GET", "$base/api/status?token=test-secret").status)
        // Without CORS a preflight is not answered.
        assertEquals(405, ControlTestSupport.http("OPTIONS", "$base/api/status").status)
    }

    @Test
    fun errorEnvelopeInProcess() {
        val unknown = KLControllerServer.handleInProcessAPI("GET", "/api/nothing", ByteArray(0))
        assertEquals(404, unknown.statusCode)
        assertEquals(mapOf("code" to "not_found", "message" to "no route for GET /api/nothing"), (unknown.body as Map<*, *>)["error"])

        val notJSON = KLControllerServer.handleInProcessAPI("PUT", "/api/mode", "{mode".toByteArray())
        assertEquals(400, notJSON.statusCode)
        val badMode = KLControllerServer.handleInProcessAPI("PUT", "/api/mode", """{"mode":9}""".toByteArray())
        assertEquals(400, badMode.statusCode)
        assertEquals(KLOutboundMode.Rule, KLPolicyManager.outboundMode)

        // A profile write needs the revision the last read returned.
        val stale = KLControllerServer.handleInProcessAPI(
            "PUT", "/api/config", """{"configuration":"[General]","revision":"0"}""".toByteArray(),
        )
        assertEquals(409, stale.statusCode)
        assertEquals("revision_mismatch", ((stale.body as Map<*, *>)["error"] as Map<*, *>)["code"])
    }

    /** A malformed user rule is the server's own invalid-rule answer, not an internal error. */
    @Test
    fun malformedUserRuleIsRefusedAsInvalid() {
        val answer = ControlTestSupport.http("POST", "$base/api/rules/user", """{"rules":["DOMAIN,,UP"]}""", auth)
        assertEquals(answer.text, 422, answer.status)
        assertEquals("invalid_rule", answer.json["error"].asJsonObject["code"].asString)
    }

    /** The running profile reads back with one copy of each section. */
    @Test
    fun configurationReadsBackOnce() {
        val text = ControlTestSupport.http("GET", "$base/api/config", headers = auth).json["data"].asJsonObject["configuration"].asString
        assertEquals(text, 1, text.lines().count { it.trim() == "[General]" })
        assertEquals(text, 1, text.lines().count { it.replace(" ", "") == "FINAL,DIRECT" })
    }

    /** The web UI page (external-http-ui defaults to on) with the policy selection it fills. */
    @Test
    fun servesTheWebUI() {
        val page = ControlTestSupport.http("GET", "$base/")
        assertEquals(200, page.status)
        assertTrue(page.text, page.text.contains("<div id=\"policies\">"))
    }

    @Test
    fun anonymousSecretIsOnlyNone() {
        assertTrue(KLControllerServer.isAnonymousSecret(" None "))
        assertFalse(KLControllerServer.isAnonymousSecret("nonexistent"))
        assertFalse(KLControllerServer.isAnonymousSecret(null))
    }

    /** Each rewrite family the MCP tools name is added, listed and removed at runtime. */
    @Test
    fun rewriteFamiliesAddListAndRemove() {
        val lines = mapOf(
            "url-rewrite" to """^http://a\.test/old(.*) http://a.test/new$1 302""",
            "header-rewrite" to """http-request ^http://a\.test/.* header-add X-Added yes""",
            "body-rewrite" to """http-response-jq ^http://a\.test/json '.items |= map(. + 1)'""",
            "mock" to """^http://a\.test/mock.* data="mocked" data-type=text""",
        )
        fun listed(family: String) = ControlTestSupport.http("GET", "$base/api/rewrites", headers = auth)
            .json["data"].asJsonObject[family].asJsonArray.map { it.asJsonObject }
        for ((family, line) in lines) {
            val added = ControlTestSupport.http("POST", "$base/api/rewrites/$family", Gson().toJson(mapOf("rule" to line)), auth)
            assertEquals(added.text, 200, added.status)
            val id = added.json["data"].asJsonObject["id"].asInt
            assertTrue(listed(family).single { it["id"].asInt == id }["rule"].asString.contains("""^http://a\.test/"""))
            assertEquals(200, ControlTestSupport.http("DELETE", "$base/api/rewrites/$family/$id", headers = auth).status)
            assertTrue(listed(family).none { it["id"].asInt == id })
        }
        val invalid = ControlTestSupport.http("POST", "$base/api/rewrites/header-rewrite", """{"rule":"^http://a header-add"}""", auth)
        assertEquals("invalid_rule", invalid.json["error"].asJsonObject["code"].asString)
        assertEquals(404, ControlTestSupport.http("POST", "$base/api/rewrites/url", """{"rule":"x"}""", auth).status)
    }

    /** The internet test asks the profile's internet-test-url directly; the egress probe reads an address endpoint. */
    @Test
    fun internetTestAndEgressProbe() {
        val internet = ControlTestSupport.http("POST", "$base/api/diagnostics/internet-test", "{}", auth).json["data"].asJsonObject
        assertTrue(internet.toString(), internet["success"].asBoolean)
        assertEquals(204, internet["status_code"].asInt)

        KLEgressIPDetector.endpointsForTesting = listOf("http://127.0.0.1:${peer.address.port}/ip")
        val egress = ControlTestSupport.http("POST", "$base/api/diagnostics/egress-probe", "{}", auth).json["data"].asJsonObject
        assertEquals("192.0.2.9", egress["ip"].asString)
    }
}
