package com.calreza.chute.vpn

import android.app.Activity
import android.app.Notification
import android.net.ConnectivityManager
import android.os.Process
import app.callbacks2.NetworkWatcher
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentity
import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkIdentityKind
import com.CalreZa.KLNEKit.Manager.KLReportEventType
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import android.app.Application
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import app.session.SessionStore
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.calreza.chute.session.SessionDetailActivity
import com.calreza.chute.session.SessionListActivity
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.Utils.KLLwIPNative
import com.calreza.chute.ComposeDispatcherReset
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import config.ProxyMode
import config.SettingsStore
import java.io.DataInputStream
import java.io.File
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowLinux
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * The tunnel switched on and off from the home screen, as local proxy and as system VPN. The shadows hold
 * for the whole class: objects a test creates keep the shadows their sandbox had.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TunnelServicesTest.EstablishedTun::class, TunnelServicesTest.Pipe2::class, TunnelServicesTest.OwnerUid::class])
class TunnelServicesTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun str(id: Int) = app.getString(id)
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private val toggle get() = compose.onNodeWithContentDescription(str(R.string.main_switch_image))
    private fun notificationActions() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1001).actions

    /** A loopback TCP echo server; returns its port. */
    private fun echoServer(): Int {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { it.getInputStream().copyTo(it.getOutputStream(), 1) } } }
            }
        }
        return server.localPort
    }

    private fun echoOnce(socket: Socket, text: String): String {
        socket.getOutputStream().write(text.toByteArray())
        return String(ByteArray(text.length).also { DataInputStream(socket.getInputStream()).readFully(it) })
    }

    private fun socks(port: Int, echo: Int) = Socket(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
        .apply { soTimeout = 10_000; connect(InetSocketAddress("127.0.0.1", echo)) }

    /** Selects a configuration whose listeners and DNS all sit on free loopback ports; returns HTTP and SOCKS ports. */
    private fun selectLoopbackConfiguration(mode: ProxyMode, extra: String = ""): Pair<Int, Int> {
        SettingsStore(app).prefs.edit().putString("proxy_service_mode", mode.name).apply()
        val ports = freePort() to freePort()
        ConfigurationRepository(app).saveConfiguration(
            "loopback.conf",
            "[General]\ninterface = 127.0.0.1\nport = ${ports.first}\nsocks-interface = 127.0.0.1\n" +
                "socks-port = ${ports.second}\ndns-server = 127.0.0.1:${freePort()}\n\n[Rule]\nFINAL, DIRECT\n$extra",
            select = true,
        )
        return ports
    }

    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 25_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "$what; state ${VpnController.stateStore.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun localProxyCarriesLoopbackTrafficAndAnswersItsCommands() {
        val (http, socks) = selectLoopbackConfiguration(ProxyMode.LOCAL_PROXY)
        val echo = echoServer()
        ActivityScenario.launch(MainActivity::class.java).use {
            toggle.performClick()
            val start = shadowOf(app).nextStartedService
            assertEquals(ChuteVpnService.ACTION_START, start.action)
            val service = Robolectric.buildService(ChuteLocalProxyService::class.java, start).create().startCommand(0, 1)
            await("running") { VpnController.stateStore.value.status == VpnStatus.RUNNING }
            assertTrue(KLRunManager.running)
            compose.onNodeWithText(str(R.string.main_tap_to_disconnect)).assertExists()
            // SOCKS5 (the JDK's client) and HTTP CONNECT reach the echo server through the engine.
            socks(socks, echo).use { assertEquals("via socks", echoOnce(it, "via socks")) }
            Socket("127.0.0.1", http).use { socket ->
                socket.soTimeout = 10_000
                socket.getOutputStream().write("CONNECT 127.0.0.1:$echo HTTP/1.1\r\nHost: 127.0.0.1:$echo\r\n\r\n".toByteArray())
                val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) head.append(socket.getInputStream().read().also { check(it >= 0) }.toChar())
                assertTrue(head.toString(), head.startsWith("HTTP/1.1 200"))
                assertEquals("via http", echoOnce(socket, "via http"))
            }
            // RELOAD_CONFIGURATION runs the edited configuration (a new SOCKS port); CLOSE_TUNNEL ends open connections.
            val (_, movedSocks) = selectLoopbackConfiguration(ProxyMode.LOCAL_PROXY)
            assertTrue(VpnController.reloadConfiguration(app))
            service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
            await("reloaded") { runCatching { Socket("127.0.0.1", movedSocks).close() }.isSuccess }
            socks(movedSocks, echo).use { open ->
                assertEquals("open", echoOnce(open, "open"))
                service.get().onStartCommand(Intent(app, ChuteLocalProxyService::class.java).setAction(ChuteVpnService.ACTION_CLOSE_TUNNEL), 0, 3)
                val end = runCatching { open.getInputStream().read() }
                assertFalse(end.exceptionOrNull() is SocketTimeoutException)
                assertEquals(-1, end.getOrDefault(-1))
            }
            // The running notification offers Stop and Cycle mode; Cycle mode saves and applies the next outbound mode.
            await("running notification") { notificationActions().size == 2 }
            val actions = notificationActions()
            assertEquals(listOf(str(R.string.notif_action_stop), str(R.string.notif_action_cycle_mode)), actions.map { it.title.toString() })
            val next = SettingsStore(app).outboundMode.next()
            service.get().onStartCommand(shadowOf(actions[1].actionIntent).savedIntent, 0, 4)
            await("cycled") { SettingsStore(app).outboundMode == next && ChuteCoreManager.state.value.outboundMode == next }
            // The switch again sends STOP_VPN: the run and the engine end.
            toggle.performClick()
            service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 5)
            await("stopped itself") { shadowOf(service.get()).isStoppedBySelf }
            service.destroy()
            assertEquals(VpnStatus.STOPPED, VpnController.stateStore.value.status)
            assertFalse(KLRunManager.running)
        }
    }

    /** Presses the record detail's [button] (HAR or CSV), picks a file for it and returns what the export wrote. */
    private fun export(scenario: ActivityScenario<SessionDetailActivity>, button: String): String {
        val target = File(app.cacheDir, "export.$button")
        compose.onNodeWithText(button).performScrollTo().performClick()
        ShadowToast.reset()
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target))) }
        await("$button exported") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(str(R.string.dash_export_done), ShadowToast.getTextOfLatestToast())
        return target.readText()
    }

    @Test
    fun localProxyRunKeepsItsRecordsOnItsSessionForHarAndCsvExport() {
        val (http, _) = selectLoopbackConfiguration(ProxyMode.LOCAL_PROXY)
        val origin = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            .apply { createContext("/") { it.sendResponseHeaders(200, -1); it.close() }; start() }
        val destination = "127.0.0.1:${origin.address.port}"
        ActivityScenario.launch(MainActivity::class.java).use {
            toggle.performClick()
            val service = Robolectric.buildService(ChuteLocalProxyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            await("running") { VpnController.stateStore.value.status == VpnStatus.RUNNING }
            // Two requests through the engine's HTTP listener, each on its own connection.
            listOf("/one", "/two").forEach { path ->
                val request = URL("http://$destination$path").openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", http))) as HttpURLConnection
                request.setRequestProperty("Connection", "close")
                assertEquals(200, request.responseCode)
                request.disconnect()
            }
            await("recorded") { KLRecordManager.closedRecords().count { it["host"] == "127.0.0.1" } == 2 }
            stop(service)
        }
        origin.stop(0)
        // Sessions -> this run: its records list both requests; the HAR of one and the CSV of the other name them.
        val detail = ActivityScenario.launch(SessionListActivity::class.java).use { scenario ->
            compose.onNodeWithText(SessionStore(app).listSessions().first().runId).performClick()
            var sent: Intent? = null
            scenario.onActivity { sent = shadowOf(it).nextStartedActivity }
            sent!!
        }
        ActivityScenario.launch<SessionDetailActivity>(detail).use { scenario ->
            compose.onAllNodesWithText(destination).assertCountEquals(2)[0].performClick()
            val har = JSONObject(export(scenario, "HAR")).getJSONObject("log").getJSONArray("entries").getJSONObject(0).getJSONObject("request").getString("url")
            compose.onNodeWithText("Back").performClick()
            compose.onAllNodesWithText(destination)[1].performScrollTo().performClick()
            val csv = export(scenario, "CSV").lines()[1].split("\",\"")
            assertEquals(setOf("http://$destination/one", "http://$destination/two"), setOf(har, "http://${csv[3]}:${csv[4]}${csv[5]}"))
        }
    }

    /**
     * The system's parts Robolectric lacks: establish (one end of a pipe stands for the TUN), the package service
     * the app filter asks (every package counts as installed) and pipe2 (the TUN reader's wake pipe).
     */
    @Implements(VpnService.Builder::class)
    class EstablishedTun {
        @RealObject lateinit var builder: VpnService.Builder

        @Implementation
        fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0].also { last = builder }

        @Implementation
        fun verifyApp(packageName: String) {}

        companion object {
            /** The builder of the last TUN established. */
            var last: VpnService.Builder? = null
        }
    }

    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    class Pipe2 : ShadowLinux() {
        @Implementation
        fun pipe2(flags: Int): Array<FileDescriptor> = ParcelFileDescriptor.createPipe().map { it.fileDescriptor }.toTypedArray()
    }

    @Test
    fun systemVpnAsksConsentEstablishesTheTunAndStopsFromItsNotification() {
        selectLoopbackConfiguration(ProxyMode.SYSTEM_VPN)
        // The engine's lwIP bridge as the build leaves it (classes in the sandbox carry no code source to find it by).
        val bridge = KLLwIPNative.bundledLibraryRelativePath(System.getProperty("os.name"), System.getProperty("os.arch"))!!
        System.setProperty("jna.library.path", File("target/libs/native/lwip", bridge).absoluteFile.parent)
        ShadowVpnService.setPrepareResult(Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // Refused consent starts nothing and leaves the switch off.
            toggle.performClick()
            scenario.onActivity { activity ->
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
                assertFalse(activity.vpnStartingState.value)
            }
            assertNull(shadowOf(app).nextStartedService)
            toggle.performClick()
            scenario.onActivity { activity ->
                shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            }
            val service = Robolectric.buildService(ChuteVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            await("running") { VpnController.stateStore.value.status == VpnStatus.RUNNING }
            assertTrue(KLRunManager.running)
            assertTrue(VpnController.stateStore.value.nativeTunSnapshot!!.let { it.runnerStarted && it.managerRunning })
            // The notification's Stop action ends the run, the TUN and the engine.
            val stop = notificationActions().first { it.title == str(R.string.notif_action_stop) }
            service.get().onStartCommand(shadowOf(stop.actionIntent).savedIntent, 0, 2)
            await("stopped itself") { shadowOf(service.get()).isStoppedBySelf }
            service.destroy()
            assertEquals(VpnStatus.STOPPED, VpnController.stateStore.value.status)
            assertFalse(KLRunManager.running || KLTUNManager.isRunning)
            // A restart by the system (no action) after the user's stop leaves the tunnel stopped.
            val restarted = Robolectric.buildService(ChuteVpnService::class.java).create().startCommand(0, 1)
            assertTrue(shadowOf(restarted.get()).isStoppedBySelf)
            assertEquals(VpnStatus.STOPPED, VpnController.stateStore.value.status)
        }
    }

    /** The connection's owner as the system names it: this app. */
    @Implements(ConnectivityManager::class)
    class OwnerUid : ShadowConnectivityManager() {
        @Implementation
        fun getConnectionOwnerUid(protocol: Int, local: InetSocketAddress, remote: InetSocketAddress): Int = Process.myUid()
    }

    /** Starts the system VPN from the home screen's switch (consent already given) and waits until it runs. */
    private fun startSystemVpn(): ServiceController<ChuteVpnService> {
        val bridge = KLLwIPNative.bundledLibraryRelativePath(System.getProperty("os.name"), System.getProperty("os.arch"))!!
        System.setProperty("jna.library.path", File("target/libs/native/lwip", bridge).absoluteFile.parent)
        ShadowVpnService.setPrepareResult(null)
        toggle.performClick()
        val service = Robolectric.buildService(ChuteVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        await("running") { VpnController.stateStore.value.status == VpnStatus.RUNNING }
        return service
    }

    /** The switch again: the service gets STOP_VPN, stops itself and is destroyed. */
    private fun stop(service: ServiceController<out android.app.Service>) {
        toggle.performClick()
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 9)
        await("stopped itself") { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
    }

    @Test
    fun systemVpnPausesWithoutNetworkAndSuspendsOnAListedSsid() {
        selectLoopbackConfiguration(ProxyMode.SYSTEM_VPN, "\n[SSID Setting]\n\"Cafe\" suspend=true\n")
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = startSystemVpn()
            // The default network's loss pauses the run; a new network resumes it.
            val watchers = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.filterIsInstance<NetworkWatcher>()
            val first = ShadowNetwork.newInstance(100)
            watchers.forEach { it.onAvailable(first) }
            watchers.forEach { it.onLost(first) }
            await("paused") { VpnController.stateStore.value.pausedByNetwork }
            compose.onNodeWithText(str(R.string.main_paused_by_network)).assertExists()
            watchers.forEach { it.onAvailable(ShadowNetwork.newInstance(101)) }
            await("network back") { !VpnController.stateStore.value.pausedByNetwork }
            // On the listed Wi-Fi network the TUN goes while the engine keeps running; leaving it brings the TUN back.
            KLSystemNetworkManager.setIdentityOverride(KLNetworkIdentity.of(KLNetworkIdentityKind.WiFi, SSID = "Cafe"))
            await("suspended") { VpnController.stateStore.value.suspendedBySsid == "\"Cafe\"" && !KLTUNManager.isRunning }
            assertTrue(KLRunManager.running)
            compose.onNodeWithText(app.getString(R.string.main_suspended_by_ssid, "\"Cafe\"")).assertExists()
            KLSystemNetworkManager.setIdentityOverride(KLNetworkIdentity.of(KLNetworkIdentityKind.WiFi, SSID = "Home"))
            await("resumed") { VpnController.stateStore.value.suspendedBySsid == null && KLTUNManager.isRunning }
            KLSystemNetworkManager.setIdentityOverride(null)
            stop(service)
        }
    }

    @Test
    fun systemVpnNamesTheAppThatOwnsAConnection() {
        selectLoopbackConfiguration(ProxyMode.SYSTEM_VPN)
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = startSystemVpn()
            // The resolver the TUN manager holds names the connection's app.
            val adapter = ReflectionHelpers.getField<KLTUNPlatformAdapter>(KLTUNManager, "platformAdapter")
            val owner = adapter.connectionMetadataResolver!!.resolve("127.0.0.1", 40000, "127.0.0.1", 443, 4)
            assertEquals(app.packageName, owner.bundleIdentifier)
            assertEquals(Process.myUid(), owner.processIdentifier)
            stop(service)
        }
    }

    @Test
    fun systemVpnLeavesThisAppOutWhenNoSelectedAppIsAllowed() {
        selectLoopbackConfiguration(ProxyMode.SYSTEM_VPN)
        SettingsStore(app).prefs.edit().putString("app_proxy_mode", "ONLY_SELECTED").apply()
        ActivityScenario.launch(MainActivity::class.java).use {
            val service = startSystemVpn()
            val config = ReflectionHelpers.getField<Any>(EstablishedTun.last, "mConfig")
            assertEquals(listOf(app.packageName), ReflectionHelpers.getField<List<String>>(config, "disallowedApplications"))
            stop(service)
        }
    }

    @Test
    fun engineReportEventsNotifyWhereTheirSwitchIsOn() {
        selectLoopbackConfiguration(ProxyMode.LOCAL_PROXY)
        ActivityScenario.launch(MainActivity::class.java).use {
            toggle.performClick()
            val service = Robolectric.buildService(ChuteLocalProxyService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            await("running") { VpnController.stateStore.value.status == VpnStatus.RUNNING }
            val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Tailscale events stay silent with their switch off (the default); exit IP changes notify with theirs on.
            KLReportManager.recordTailscaleEvent("login", "Logged out", "key expired")
            SettingsStore(app).prefs.edit().putBoolean("notify_exit_ip_changed", true).apply()
            KLReportManager.recordExitIPChanged("198.51.100.1", "198.51.100.2")
            await("exit IP notice") { posted.getNotification(KLReportEventType.ExitIPChanged.ordinal + 1100) != null }
            val notice = posted.getNotification(KLReportEventType.ExitIPChanged.ordinal + 1100)
            assertEquals(str(R.string.notif_event_exit_ip_title), notice.extras.getString(Notification.EXTRA_TITLE))
            assertNull(posted.getNotification(KLReportEventType.TailscaleEvent.ordinal + 1100))
            stop(service)
        }
    }
}
