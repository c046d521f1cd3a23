package com.calreza.chute

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import app.diagnostics.AppDiagnostics
import app.diagnostics.DiagnosticCategory
import app.diagnostics.DiagnosticsCollector
import app.diagnostics.DiagnosticsReporter
import app.remote.applyRemotePolicy
import app.remote.fetchRemoteSnapshot
import app.remote.sendRemoteControl
import app.ui.RejectReason
import app.ui.StartConfig
import app.ui.resolveControlApi
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import remote.dashboard.ProfileStore
import remote.dashboard.RemoteDashboardConnection
import remote.dashboard.RemoteDashboardProfile
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PanelRemoteDiagnosticsTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @After
    fun stopController() = KLControllerServer.stop()

    @Test
    fun controllerStartSettings() {
        assertTrue(resolveControlApi(null, null) is RejectReason)
        assertTrue(resolveControlApi(URL("http://127.0.0.1"), null) is RejectReason)
        assertEquals(StartConfig("127.0.0.1", 9090, null), resolveControlApi(URL("http://127.0.0.1:9090"), " "))
        val remote = resolveControlApi(URL("http://192.0.2.1:9090"), "none") as RejectReason
        assertEquals(listOf("192.0.2.1:9090"), remote.messageArgs)
        assertEquals(StartConfig("192.0.2.1", 9090, "s3"), resolveControlApi(URL("http://192.0.2.1:9090"), "s3"))
    }

    @Test
    fun profileStoreSavesReplacesAndDeletes() {
        val store = ProfileStore(context)
        store.saveProfile(RemoteDashboardProfile("a", "one", "127.0.0.1", 6170, "x", true))
        store.saveProfile(RemoteDashboardProfile("b", "two", "127.0.0.1", 6171, "", false))
        store.saveProfile(RemoteDashboardProfile("a", "uno", "127.0.0.1", 6170, "x", true))
        assertEquals(listOf("uno", "two"), store.loadProfiles().map { it.name })
        store.deleteProfile("a")
        assertEquals(listOf("b"), store.loadProfiles().map { it.id })
    }

    @Test
    fun remoteDashboardTalksToALoopbackController() = runBlocking {
        val port = ServerSocket(0).use { it.localPort }
        KLControllerServer.start("127.0.0.1", port, "secret-1", false, false)
        val config = RemoteDashboardConnection("127.0.0.1", port, "secret-1", false)
        val snapshot = fetchRemoteSnapshot(config)
        assertTrue(snapshot.status.containsKey("outbound_mode"))
        assertTrue(snapshot.policies.containsKey("groups"))
        assertTrue(snapshot.traffic.containsKey("tx_total"))
        // The mode is set through PUT /api/mode and read back in the new snapshot.
        assertEquals("direct", sendRemoteControl(config, "direct").status["outbound_mode"])
        // Without a running configuration there is no GLOBAL group: the controller's message comes back.
        val policy = runCatching { applyRemotePolicy(config, "DIRECT") }
        assertTrue(policy.exceptionOrNull()?.message.orEmpty().contains("GLOBAL"))
        val wrong = runCatching { fetchRemoteSnapshot(RemoteDashboardConnection("127.0.0.1", port, "wrong", false)) }
        assertTrue(wrong.exceptionOrNull()?.message.orEmpty().contains("Bearer"))
    }

    @Test
    fun diagnosticsReportsEveryCategory() {
        DiagnosticCategory.entries.forEach { category ->
            val report = DiagnosticsCollector.collect(context, category)
            if (category != DiagnosticCategory.ROUTE) assertTrue(report.sections.isNotEmpty())
        }
        val text = DiagnosticsReporter(context, 1).buildReport()
        assertTrue(text.startsWith("Chute Android Diagnostics"))
        assertTrue(text.contains("network:"))
    }

    @Test
    fun runtimeLogKeepsTheLatestLines() {
        val log = context.filesDir.resolve("logs").apply { mkdirs() }.resolve("runtime.log")
        log.writeText((1..3000).joinToString("") { "old line $it ".padEnd(99, '.') + "\n" })
        val diagnostics = AppDiagnostics(context, 0)
        diagnostics.logMessage("newest entry", null)
        val lines = AppDiagnostics.readRuntimeLog(diagnostics)
        assertEquals(80, lines.size)
        assertTrue(lines.last().endsWith("newest entry"))
    }
}
