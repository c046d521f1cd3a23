package com.CalreZa.KLNEKit.Daemon

import com.CalreZa.KLNEKit.ControlTestSupport
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

class KLDaemonTest {
    companion object {
        private val port = ControlTestSupport.freePort()
        private val base = "http://127.0.0.1:$port"
        private val auth = mapOf("Authorization" to "Basic " + Base64.getEncoder().encodeToString("admin:daemon-token".toByteArray()))
        private lateinit var daemon: Thread

        @BeforeClass @JvmStatic
        fun start() {
            val data = Files.createTempDirectory("kl-daemon").toFile()
            daemon = Thread {
                main(arrayOf("--data", data.absolutePath, "--web", "127.0.0.1:$port", "--token", "daemon-token",
                    "--socks-port", ControlTestSupport.freePort().toString()))
            }.apply { isDaemon = true; start() }
            val deadline = System.currentTimeMillis() + 20_000
            while (runCatching { ControlTestSupport.http("GET", "$base/healthz").status }.getOrNull() != 200) {
                check(System.currentTimeMillis() < deadline) { "the daemon's web API did not come up" }
                Thread.sleep(100)
            }
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLDaemon.stop()
            KLDaemonWeb.stop()
            daemon.join(10_000)
        }
    }

    @Test
    fun webAPIAnswersWithBasicAuth() {
        assertEquals(200, ControlTestSupport.http("GET", "$base/api/state", headers = auth).status)
        // The page from the jar, with the settings editor it applies from.
        val page = ControlTestSupport.http("GET", "$base/", headers = auth)
        assertEquals(200, page.status)
        assertTrue(page.text, page.text.contains("<textarea id=\"settings\""))
        ServerSocket(0).use { listener ->
            val test = ControlTestSupport.http("POST", "$base/api/test", """{"host":"127.0.0.1","port":${listener.localPort}}""", auth)
            assertEquals(200, test.status)
            assertTrue(test.json.has("millis"))
        }
    }

    @Test
    fun refusesWrongTokenAndUnknownRoutes() {
        assertEquals(401, ControlTestSupport.http("GET", "$base/api/state").status)
        val wrong = mapOf("Authorization" to "Basic " + Base64.getEncoder().encodeToString("admin:nope".toByteArray()))
        assertEquals(401, ControlTestSupport.http("GET", "$base/api/state", headers = wrong).status)
        assertEquals(404, ControlTestSupport.http("GET", "$base/api/none", headers = auth).status)
        assertEquals(415, ControlTestSupport.http("POST", "$base/api/apply", "x", auth + ("Content-Type" to "text/plain")).status)
    }
}
