package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteDirection
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.Manager.KLBodyRewriteManager
import com.CalreZa.KLNEKit.Manager.KLHeaderRewriteManager
import com.CalreZa.KLNEKit.Manager.KLMockManager
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Manager.KLTrafficManager
import com.CalreZa.KLNEKit.Manager.KLURLRewriteManager
import com.CalreZa.KLNEKit.Network.KLHTTPAnswer
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPMatchURL
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport.echoOnce
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport.httpConnect
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport.httpGet
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport.socks5Connect
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * The proxying jobs through the engine's own listeners, started by KLRunManager on loopback: each
 * route of the configuration ends at its own loopback echo server, chosen by DST-PORT.
 */
class KLProxyingTest {
    companion object {
        private val socksUpstream = ProxyingTestSupport.socks5Upstream("alice", "s3cret")
        private val httpUpstream = ProxyingTestSupport.httpUpstream("bob", "pa55")
        private val httpsUpstream = ProxyingTestSupport.httpUpstream("carol", "tls1", tls = true)
        private val socksTLSUpstream = ProxyingTestSupport.socks5Upstream("dave", "tls2", tls = true)
        private val h2Upstream = ProxyingTestSupport.h2ConnectUpstream("erin", "h2pass")
        private val httpsEcho = ProxyingTestSupport.newEcho()
        private val socksTLSEcho = ProxyingTestSupport.newEcho()
        private val relayEcho = ProxyingTestSupport.newEcho()
        private val directEcho = ProxyingTestSupport.newEcho()
        private val socksEcho = ProxyingTestSupport.newEcho()
        private val httpEcho = ProxyingTestSupport.newEcho()
        private val rejectEcho = ProxyingTestSupport.newEcho()
        private val badAuthEcho = ProxyingTestSupport.newEcho()
        private val selectEcho = ProxyingTestSupport.newEcho()
        private val h2Echo = ProxyingTestSupport.newEcho()
        private val balanceEcho = ProxyingTestSupport.newEcho()
        private val randomEcho = ProxyingTestSupport.newEcho()
        private val ssidEcho = ProxyingTestSupport.newEcho()
        private val frontedEcho = ProxyingTestSupport.newEcho()
        private val smartEcho = ProxyingTestSupport.newEcho()
        private val originPort = ProxyingTestSupport.origin.localPort
        private val notices = CopyOnWriteArrayList<String>()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    up-socks = socks5, 127.0.0.1, ${socksUpstream.port}, alice, s3cret
                    up-http = http, 127.0.0.1, ${httpUpstream.port}, bob, pa55
                    bad-socks = socks5, 127.0.0.1, ${socksUpstream.port}, alice, wrong
                    up-https = https, 127.0.0.1, ${httpsUpstream.port}, carol, tls1, skip-cert-verify=true
                    up-socks-tls = socks5-tls, 127.0.0.1, ${socksTLSUpstream.port}, dave, tls2, skip-cert-verify=true
                    up-h2 = h2-connect, 127.0.0.1, ${h2Upstream.port}, erin, h2pass, skip-cert-verify=true
                """.trimIndent(),
                group = """
                    pick = select, up-http, up-socks
                    auto = url-test, bad-socks, up-socks, url=http://127.0.0.1:$originPort/probe, interval=600, timeout=5
                    backup = fallback, bad-socks, up-http, url=http://127.0.0.1:$originPort/probe, interval=600, timeout=5
                    chain = relay, up-socks, up-http
                    balance = load-balance, up-socks, up-http, url=http://127.0.0.1:$originPort/probe, interval=600, timeout=5
                    dice = random, up-socks, up-http
                    net = ssid, default = up-http, SSID:lab = up-socks
                    fronted = select, up-https, underlying-proxy=up-socks
                    smart-pick = smart, bad-socks, up-http, url=http://127.0.0.1:$originPort/probe, interval=600, timeout=5
                """.trimIndent(),
                rule = """
                    DST-PORT,$socksEcho,up-socks
                    DST-PORT,$httpEcho,up-http
                    DST-PORT,$rejectEcho,REJECT
                    DST-PORT,$badAuthEcho,bad-socks
                    DST-PORT,$selectEcho,pick
                    DST-PORT,$httpsEcho,up-https
                    DST-PORT,$socksTLSEcho,up-socks-tls
                    DST-PORT,$relayEcho,chain
                    DST-PORT,$h2Echo,up-h2
                    DST-PORT,$balanceEcho,balance
                    DST-PORT,$randomEcho,dice
                    DST-PORT,$ssidEcho,net
                    DST-PORT,$frontedEcho,fronted
                    DST-PORT,$smartEcho,smart-pick
                    FINAL,DIRECT
                """.trimIndent(),
                extra = """
                    [URL Rewrite]
                    ^http://127\.0\.0\.1:$originPort/blocked - reject
                    ^http://127\.0\.0\.1:$originPort/old(.*) http://127.0.0.1:$originPort/new$1 302

                    [Header Rewrite]
                    http-request ^http://127\.0\.0\.1:$originPort/.* header-add X-Added yes

                    [Map Local]
                    ^http://127\.0\.0\.1:$originPort/mock.* data="mocked {{path}}" data-type=text header="X-Mock:1"

                    [Body Rewrite]
                    http-response-jq ^http://127\.0\.0\.1:$originPort/json '.items |= map(. + 1)'
                """.trimIndent(),
            )
            KLNotificationCenter.register("klTunnelRecordUpdate", object : KLNotificationDelegate {
                override fun receiveNotification(key: String, info: Map<String, Any?>) {
                    notices.add(key)
                }
            })
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()

        /** One SOCKS5 connection through the engine to [echo] that must carry data. */
        private fun throughEcho(echo: Int) {
            val (socket, reply) = socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("member", echoOnce(it, "member"))
            }
        }

        private fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
            repeat(seconds * 10) {
                if (condition()) return true
                Thread.sleep(100)
            }
            return condition()
        }
    }

    @Test
    fun localListenersCarryDirectTraffic() {
        assertEquals(ports.http, KLProxyServerManager.httpPort())
        assertEquals(ports.socks, KLProxyServerManager.socksPort())
        val (viaSocks, socksReply) = socks5Connect(ports.socks, "127.0.0.1", directEcho)
        viaSocks.use {
            assertEquals(0, socksReply)
            assertEquals("over socks5", echoOnce(it, "over socks5"))
        }
        val (viaConnect, status) = httpConnect(ports.http, "127.0.0.1", directEcho)
        viaConnect.use {
            assertTrue(status, status.contains(" 200 "))
            assertEquals("over connect", echoOnce(it, "over connect"))
        }
        val answer = httpGet(ports.http, "http://127.0.0.1:$originPort/plain")
        assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("origin"))
        assertTrue(ProxyingTestSupport.originRequests.any { it.startsWith("GET /plain HTTP/1.1") })
    }

    @Test
    fun rejectClosesAndAnswersHTTP() {
        val (socket, reply) = socks5Connect(ports.socks, "127.0.0.1", rejectEcho)
        socket.use { assertTrue("reply $reply", reply != 0 || it.getInputStream().read() < 0) }
        val (connect, status) = httpConnect(ports.http, "127.0.0.1", rejectEcho)
        connect.use { assertTrue(status, !status.contains(" 200 ")) }
    }

    @Test
    fun upstreamSocks5AndHTTPProxiesWithCredentials() {
        val (viaSocks, socksReply) = socks5Connect(ports.socks, "127.0.0.1", socksEcho)
        viaSocks.use {
            assertEquals(0, socksReply)
            assertEquals("through socks5 upstream", echoOnce(it, "through socks5 upstream"))
        }
        assertTrue(socksEcho in socksUpstream.carried)

        val (viaHttp, status) = httpConnect(ports.http, "127.0.0.1", httpEcho)
        viaHttp.use {
            assertTrue(status, status.contains(" 200 "))
            assertEquals("through http upstream", echoOnce(it, "through http upstream"))
        }
        assertTrue(httpEcho in httpUpstream.carried)

        // A wrong password ends the client's connection without data.
        val (refused, refusedReply) = socks5Connect(ports.socks, "127.0.0.1", badAuthEcho)
        refused.use { assertTrue(refusedReply != 0 || it.getInputStream().read() < 0) }
    }

    @Test
    fun upstreamHTTPSAndSocks5TLSProxies() {
        for ((echo, upstream) in listOf(httpsEcho to httpsUpstream, socksTLSEcho to socksTLSUpstream)) {
            val (socket, reply) = socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("over tls", echoOnce(it, "over tls"))
            }
            assertTrue(echo in upstream.carried)
        }
    }

    @Test
    fun selectAndURLTestGroupsChooseTheirMember() {
        val (socket, reply) = socks5Connect(ports.socks, "127.0.0.1", selectEcho)
        socket.use {
            assertEquals(0, reply)
            assertEquals("group", echoOnce(it, "group"))
        }
        // select uses its first member until another is chosen.
        assertTrue(selectEcho in httpUpstream.carried && selectEcho !in socksUpstream.carried)
        // A relay goes through every hop in order.
        val (relayed, relayReply) = socks5Connect(ports.socks, "127.0.0.1", relayEcho)
        relayed.use {
            assertEquals(0, relayReply)
            assertEquals("relayed", echoOnce(it, "relayed"))
        }
        assertTrue(httpUpstream.port in socksUpstream.carried && relayEcho in httpUpstream.carried)
        // The url-test and fallback probes fail through bad-socks and answer through the other member.
        assertTrue(waitFor(20) { KLPolicyManager.getFactory("auto").applyFactory().name == "up-socks" })
        assertTrue(waitFor(20) { KLPolicyManager.getFactory("backup").applyFactory().name == "up-http" })
    }

    @Test
    fun groupUnderlyingProxyAndSmartGroup() {
        // The group's member dials its upstream through the group's underlying proxy.
        throughEcho(frontedEcho)
        assertTrue(httpsUpstream.port in socksUpstream.carried && frontedEcho in httpsUpstream.carried)
        // smart runs as url-test: the probe fails through bad-socks and answers through up-http.
        assertTrue(waitFor(20) { KLPolicyManager.getFactory("smart-pick").applyFactory().name == "up-http" })
        throughEcho(smartEcho)
        assertTrue(smartEcho in httpUpstream.carried)
    }

    @Test
    fun upstreamH2ConnectCarriesTunnelsWithCredentials() {
        throughEcho(h2Echo)
        throughEcho(h2Echo)
        assertEquals(listOf(h2Echo, h2Echo), h2Upstream.carried.filter { it == h2Echo })
    }

    @Test
    fun loadBalanceAndRandomGroupsPickAMemberPerConnection() {
        // Round-robin: two connections go through both members.
        repeat(2) { throughEcho(balanceEcho) }
        assertTrue(balanceEcho in socksUpstream.carried && balanceEcho in httpUpstream.carried)
        throughEcho(randomEcho)
        assertEquals(1, (socksUpstream.carried + httpUpstream.carried).count { it == randomEcho })
    }

    @Test
    fun ssidGroupFollowsTheNetwork() {
        KLSystemNetworkManager.setIdentityOverride(KLNetworkIdentity.of(KLNetworkIdentityKind.WiFi, SSID = "lab"))
        try {
            throughEcho(ssidEcho)
        } finally {
            KLSystemNetworkManager.setIdentityOverride(null)
        }
        assertTrue(ssidEcho in socksUpstream.carried && ssidEcho !in httpUpstream.carried)
        // Off the named network the default member carries the connection.
        throughEcho(ssidEcho)
        assertTrue(ssidEcho in httpUpstream.carried)
    }

    @Test
    fun socks5UDPAssociateRelaysDatagrams() {
        Socket(InetAddress.getByName("127.0.0.1"), ports.socks).use { control ->
            control.soTimeout = 10_000
            val input = DataInputStream(control.getInputStream())
            val output = control.getOutputStream()
            output.write(byteArrayOf(5, 1, 0))
            assertEquals(5, input.readUnsignedByte())
            assertEquals(0, input.readUnsignedByte())
            output.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            assertEquals(5, input.readUnsignedByte())
            assertEquals(0, input.readUnsignedByte())
            input.readUnsignedByte()
            assertEquals(1, input.readUnsignedByte())
            val relayHost = InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
            val relayPort = input.readUnsignedShort()

            DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { client ->
                client.soTimeout = 10_000
                val target = ProxyingTestSupport.udpEcho.localPort
                val payload = "datagram".toByteArray()
                val header = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, (target shr 8).toByte(), target.toByte())
                client.send(DatagramPacket(header + payload, header.size + payload.size, relayHost, relayPort))
                val answer = DatagramPacket(ByteArray(2048), 2048)
                client.receive(answer)
                val data = answer.data.copyOf(answer.length)
                assertEquals("datagram", String(data.copyOfRange(10, data.size)))
            }
        }
    }

    @Test
    fun statisticsCountProxiedBytesAndPostRecords() {
        val txBefore = KLTrafficManager.INSTANCE.globalTx
        val (socket, reply) = socks5Connect(ports.socks, "127.0.0.1", directEcho)
        socket.use {
            assertEquals(0, reply)
            assertEquals("counted bytes", echoOnce(it, "counted bytes"))
        }
        assertTrue(waitFor(5) { KLTrafficManager.INSTANCE.globalTx >= txBefore + "counted bytes".length })
        assertTrue(KLTrafficManager.INSTANCE.comDictionary()["rx_total"] as Long > 0L)
        assertTrue(waitFor(5) { notices.isNotEmpty() })
    }

    @Test
    fun rewritesStayOffWithoutALicence() {
        // The URL and header rewrites are configured, but the rewrite managers are gated on the
        // licence material, which stays refused: the request reaches the origin as sent.
        val answer = httpGet(ports.http, "http://127.0.0.1:$originPort/blocked", "X-Test: 1\r\n")
        assertTrue(answer, answer.endsWith("origin"))
        val head = ProxyingTestSupport.originRequests.last { it.startsWith("GET /blocked HTTP/1.1") }
        assertTrue(head, head.contains("X-Test: 1") && !head.contains("X-Added"))
    }

    @Test
    fun rewritesApplyBehindTheLicenceGate() {
        // The gate stays closed; the test begins behind it, with the rules the engine loaded,
        // applied the way the managers and the pipeline apply the first match once it is passed.
        fun request(path: String) =
            KLHTTPHeader("GET http://127.0.0.1:$originPort$path HTTP/1.1\r\nHost: 127.0.0.1:$originPort\r\n\r\n", false)

        val old = request("/old/a?b=1")
        val redirect = KLURLRewriteManager.currentURLRewrites().first { it.matches(old) }
        val answer = String(KLHTTPAnswer.forRequest(redirect.handleHTTP302(redirect.matchedURL(old)), old.method))
        assertTrue(answer, answer.startsWith("HTTP/1.1 302") && answer.contains("Location: http://127.0.0.1:$originPort/new/a?b=1\r\n"))

        val headed = KLHeaderRewriteManager.currentHeaderRewrites()
            .filter { it.direction == KLHeaderRewriteDirection.Request && it.matches(old) }
            .fold(old) { header, rule -> rule.applyTo(header) }
        assertEquals("yes", headed.headerFor("X-Added"))
        assertEquals(null, old.headerFor("X-Added"))

        val mockRequest = KLHTTPMatchURL.matchingHeader(request("/mock?x=1"), "http")
        val mocked = String(KLMockManager.currentMocks().first { it.matches(mockRequest) }.mockDataWith(mockRequest)!!)
        assertTrue(mocked, mocked.startsWith("HTTP/1.1 200") && mocked.contains("X-Mock: 1") && mocked.endsWith("\r\n\r\nmocked /mock?x=1"))

        // jq on a gzip body sent chunked: decoded, rewritten, encoded again with a length.
        val json = request("/json")
        val rule = KLBodyRewriteManager.currentBodyRewrites().first { rule -> KLHTTPMatchURL.matchURLs(json).any { rule.canHandleURLString(it) } }
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("""{"items":[1,2]}""".toByteArray()) } }.toByteArray()
        val chunked = "%x\r\n".format(gzipped.size).toByteArray() + gzipped + "\r\n0\r\n\r\n".toByteArray()
        val response = KLHTTPHeader("HTTP/1.1 200 OK\r\nContent-Encoding: gzip\r\nTransfer-Encoding: chunked\r\n\r\n", true)
        val rewritten = KLBodyRewriteManager.applyBodyRewrite(rule, chunked, response)!!
        assertEquals("""{"items":[2,3]}""", String(GZIPInputStream(rewritten.inputStream()).readBytes()))
        assertEquals(rewritten.size, response.contentLength)
        assertEquals(null, response.headerFor("Transfer-Encoding"))
    }
}
