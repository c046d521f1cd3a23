package com.CalreZa.KLNEKit.Shadowsocks

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * ShadowsocksR through the engine: an ssr policy (protocol origin, obfs http_simple, aes-128-ctr; and
 * protocol auth_aes128_md5) carries a client's SOCKS5 connection to a loopback SSR server the test runs
 * and on to an echo.
 */
class KLShadowsocksRTest {
    companion object {
        private val server = ShadowsocksTestServer("aes-128-ctr", "ssr-pass", wrap = "http_simple")
        private val echo = ProxyingTestSupport.newEcho()
        private val authServer = ShadowsocksTestServer("aes-128-ctr", "ssr-pass", protocol = "auth_aes128_md5")
        private val authEcho = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = "ssr = ssr, 127.0.0.1, ${server.port}, aes-128-ctr, ssr-pass, protocol=origin, obfs=http_simple, obfs_param=cdn.example\n" +
                    "ssr-auth = ssr, 127.0.0.1, ${authServer.port}, aes-128-ctr, ssr-pass, protocol=auth_aes128_md5, obfs=plain",
                rule = """
                    DST-PORT,$echo,ssr
                    DST-PORT,$authEcho,ssr-auth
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

    @Test
    fun socks5ClientReachesEchoThroughSSRWithAuthAes128() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", authEcho)
        socket.use {
            assertEquals(0, reply)
            assertEquals("through auth_aes128_md5", ProxyingTestSupport.echoOnce(it, "through auth_aes128_md5"))
            // Many packets each way, each under the next counter.
            val long = "a".repeat(30_000)
            assertEquals(long, ProxyingTestSupport.echoOnce(it, long))
        }
        assertTrue(authServer.carried >= 1)
    }
}
