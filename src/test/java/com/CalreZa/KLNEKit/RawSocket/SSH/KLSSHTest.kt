package com.CalreZa.KLNEKit.RawSocket.SSH

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.forward.AcceptAllForwardingFilter
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An ssh policy carries a SOCKS5 client's connection as a direct-tcpip channel through an SSH
 * server the test starts on loopback (Apache MINA SSHD, password login, forwarding allowed).
 */
class KLSSHTest {
    companion object {
        private val sshd: SshServer = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            port = 0
            keyPairProvider = SimpleGeneratorHostKeyProvider()
            passwordAuthenticator = PasswordAuthenticator { user, password, _ -> user == "tester" && password == "s3cret" }
            forwardingFilter = AcceptAllForwardingFilter.INSTANCE
            start()
        }
        private val echo = ProxyingTestSupport.newEcho()
        private val wrongPasswordEcho = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    ssh-ok = ssh, 127.0.0.1, ${sshd.port}, username=tester, password=s3cret
                    ssh-bad = ssh, 127.0.0.1, ${sshd.port}, username=tester, password=wrong
                """.trimIndent(),
                rule = """
                    DST-PORT,$echo,ssh-ok
                    DST-PORT,$wrongPasswordEcho,ssh-bad
                    FINAL,DIRECT
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            sshd.stop(true)
        }
    }

    @Test
    fun socks5ClientReachesEchoThroughSSHDirectChannel() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("over ssh", ProxyingTestSupport.echoOnce(it, "over ssh"))
        }
        // A second connection rides the same session.
        val (again, againReply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        again.use {
            assertEquals(0, againReply)
            assertEquals("second channel", ProxyingTestSupport.echoOnce(it, "second channel"))
        }
    }

    @Test
    fun aRefusedLoginClosesTheClientConnection() {
        val (socket, _) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", wrongPasswordEcho)
        socket.use {
            it.getOutputStream().write("x".toByteArray())
            assertEquals(-1, runCatching { it.getInputStream().read() }.getOrDefault(-1))
        }
    }

    @Test
    fun sessionChecksTheServerKeyAgainstPinnedFingerprints() {
        val hostKey = sshd.keyPairProvider.loadKeys(null).first().public
        val blob = org.apache.sshd.common.config.keys.PublicKeyEntry.toString(hostKey).split(" ")[1]
        val digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(blob))
        val pinned = "SHA256:" + Base64.getEncoder().encodeToString(digest).trimEnd('=')
        for ((fingerprints, expected) in listOf(listOf(pinned) to null, listOf("SHA256:" + "A".repeat(43)) to KLSSHErrorCode.HostKeyVerificationFailed)) {
            val session = KLSSHSessionProvider.create()
            val done = CountDownLatch(1)
            var failure: Exception? = null
            session.delegate = object : KLSSHSessionDelegate {
                override fun sshSessionDidConnect(session: KLSSHSession) = done.countDown()
                override fun sshSessionDidDisconnect(session: KLSSHSession, error: Exception?) {
                    failure = error
                    done.countDown()
                }
            }
            session.connect("127.0.0.1", sshd.port, "tester", "s3cret", "", "", fingerprints, KLSSHSessionOptions(serverFingerprintConfigured = true))
            assertTrue(done.await(20, TimeUnit.SECONDS))
            assertEquals(expected, (failure as? KLSSHError)?.code)
            if (expected == null) assertNull(failure)
            session.disconnect()
        }
    }
}
