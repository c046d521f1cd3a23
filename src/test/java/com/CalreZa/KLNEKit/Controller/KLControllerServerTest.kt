package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.ControlTestSupport
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class KLControllerServerTest {
    companion object {
        private val port = ControlTestSupport.freePort()
        private val base = "http://127.0.0.1:$port"
        private val auth = mapOf("Authorization" to "Bearer test-secret")

        @BeforeClass @JvmStatic
        fun start() {
            ControlTestSupport.startEngine("external-http-controller = 127.0.0.1:$port\nexternal-http-secret = test-secret")
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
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

    @Test
    fun anonymousSecretIsOnlyNone() {
        assertTrue(KLControllerServer.isAnonymousSecret(" None "))
        assertFalse(KLControllerServer.isAnonymousSecret("nonexistent"))
        assertFalse(KLControllerServer.isAnonymousSecret(null))
    }
}
