package com.CalreZa.KLNEKit.Shadowsocks

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * ShadowsocksR through the engine: an ssr policy (protocol origin, obfs http_simple, aes-128-ctr)
 * carries a client's SOCKS5 connection to a loopback SSR server the test runs and on to an echo.
 */
class KLShadowsocksRTest {
    companion object {
        private val server = ShadowsocksTestServer("aes-128-ctr", "ssr-pass", wrap = "http_simple")
        private val echo = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = "ssr = ssr, 127.0.0.1, ${server.port}, aes-128-ctr, ssr-pass, protocol=origin, obfs=http_simple, obfs_param=cdn.example",
                rule = """
                    DST-PORT,$echo,ssr
                    FINAL,DIRECT
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughSSRWithHttpSimpleObfs() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("through ssr", ProxyingTestSupport.echoOnce(it, "through ssr"))
            // After the request head, the cipher stream goes on bare.
            val long = "z".repeat(30_000)
            assertEquals(long, ProxyingTestSupport.echoOnce(it, long))
        }
        assertTrue(server.carried >= 1)
        // The obfs host names the server's port when it is not 80.
        assertEquals("cdn.example:${server.port}", server.lastObfsHost)
    }
}
