package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KLRunManagerTest {
    private val inactiveItems = mutableListOf<Map<String, Any?>>()
    private val observer = object : KLNotificationDelegate {
        override fun receiveNotification(key: String, info: Map<String, Any?>) {
            synchronized(inactiveItems) { inactiveItems += info }
        }
    }

    @After
    fun tearDown() {
        KLNotificationCenter.unregisterAll(observer)
        if (KLRunManager.running) KLRunManager.stop()
    }

    private fun freePort(): Int = ServerSocket(0).use { it.localPort }

    private fun configuration(listen: String, httpPort: Int, socksPort: Int, final: String) = KLConfiguration(
        content = """
            [General]
            loglevel = notify
            interface = $listen
            port = $httpPort
            socks-interface = $listen
            socks-port = $socksPort
            dns-server = 127.0.0.1:${freePort()}

            [Rule]
            FINAL, $final
        """.trimIndent(),
    ).apply { dnsPort = freePort() }

    /**
     * Start, reload and stop through KLRunManager. A LAN listen interface is licence-gated: with no
     * licence the listeners stay on loopback, and the inactive items say so in the notification
     * and in the run's log file.
     */
    @Test
    fun startReloadStopWithTheLANListenerGated() {
        val dir = Files.createTempDirectory("kl-run").toFile()
        KLRunManager.globalPath = KLPath("run-test").apply {
            configContentPath(dir.absolutePath)
            configTmpPath(dir.absolutePath)
            configShareParentPath(dir.absolutePath)
        }
        KLNotificationCenter.register("KLLicenseInactiveItemsDidChangeNotification", observer)
        val httpPort = freePort()
        val socksPort = freePort()

        KLRunManager.startWithConfiguration(configuration("0.0.0.0", httpPort, socksPort, "DIRECT"))
        assertTrue(KLRunManager.running)
        Socket("127.0.0.1", socksPort).close()
        val started = synchronized(inactiveItems) { inactiveItems.last() }
        assertEquals(false, started["licensed"])
        assertEquals(true, started["lanProxy"])
        val generation = KLRunManager.getActiveGeneration()

        assertTrue(KLRunManager.reloadWithConfigurationAccepting(configuration("127.0.0.1", httpPort, socksPort, "REJECT")))
        assertTrue(KLRunManager.getActiveGeneration() > generation)
        assertEquals(false, synchronized(inactiveItems) { inactiveItems.last() }["lanProxy"])
        Socket("127.0.0.1", httpPort).close()

        val log = File(KLLogManager.logPath!!)
        assertTrue(log.readText().contains("license-inactive items"))

        KLRunManager.stop()
        assertFalse(KLRunManager.running)
        assertEquals(0L, KLRunManager.getActiveGeneration())
    }

    /** A stop posts the cleared inactive items, so observers (the app's licence banner) clear. */
    @Test
    fun stopPostsTheClearedInactiveItems() {
        val dir = Files.createTempDirectory("kl-run-stop").toFile()
        KLRunManager.globalPath = KLPath("run-stop-test").apply {
            configContentPath(dir.absolutePath)
            configTmpPath(dir.absolutePath)
            configShareParentPath(dir.absolutePath)
        }
        KLNotificationCenter.register("KLLicenseInactiveItemsDidChangeNotification", observer)
        KLRunManager.startWithConfiguration(configuration("0.0.0.0", freePort(), freePort(), "DIRECT"))
        assertEquals(true, synchronized(inactiveItems) { inactiveItems.last() }["lanProxy"])

        KLRunManager.stop()
        assertEquals(false, synchronized(inactiveItems) { inactiveItems.last() }["lanProxy"])
    }

    /**
     * A managed-configuration update replaces the profile text; the DNS port the host set (not in
     * the text) stays, in the current configuration and on the DNS listener.
     */
    @Test
    fun managedUpdateKeepsTheHostsDNSPort() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${server.address.port}/profile"
        val ports = "interface = 127.0.0.1\nport = ${freePort()}\nsocks-interface = 127.0.0.1\nsocks-port = ${freePort()}"
        fun profile(final: String) = "[General]\nloglevel = notify\nupdate-url = $url\n$ports\n\n[Rule]\nFINAL, $final\n"
        server.createContext("/profile") { exchange ->
            val body = profile("REJECT").toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val dnsPort = freePort()
            KLRunManager.startWithConfiguration(KLConfiguration(content = profile("DIRECT")).apply { this.dnsPort = dnsPort })
            assertEquals(dnsPort, KLRunManager.getCurrentConfiguration()!!.dnsPort)
            val generation = KLRunManager.getActiveGeneration()

            assertTrue(KLRunManager.requestManagedConfigurationUpdate())
            val deadline = System.currentTimeMillis() + 10_000
            while (KLRunManager.getActiveGeneration() == generation && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(KLRunManager.getActiveGeneration() > generation)
            assertEquals(dnsPort, KLRunManager.getCurrentConfiguration()!!.dnsPort)
            assertEquals(dnsPort, KLDNSManager.lastStartedDNSPort)
        } finally {
            server.stop(0)
        }
    }
}
