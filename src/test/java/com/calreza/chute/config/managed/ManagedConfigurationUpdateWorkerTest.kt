package com.calreza.chute.config.managed

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.transport.ConfigurationRepository
import com.calreza.chute.runWorker
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class ManagedConfigurationUpdateWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
            val (code, body) = when (path) {
                "/fresh.conf" -> 200 to "#!MANAGED-CONFIG ${url("/fresh.conf")} interval=3600\n[Proxy Group]\nMain = select, DIRECT, REJECT\n"
                "/singbox.json" -> 200 to "{\"outbounds\": []}"
                else -> 500 to "down"
            }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    private fun url(path: String): String = "http://127.0.0.1:${server.address.port}$path"
    private fun file(name: String) = File(app.filesDir, "configurations/$name")
    private fun save(name: String, path: String, body: String = "[Proxy Group]\nMain = select, DIRECT\n") =
        "#!MANAGED-CONFIG ${url(path)} interval=3600 strict=false\n$body".also { ConfigurationRepository(app).saveConfiguration(name, it, false) }

    @After
    fun stop() = server.stop(0)

    @Test
    fun scheduledUpdateRewritesTheManagedConfigurationOncePerInterval() {
        // The application schedules the update at start; WorkManager then runs the worker.
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("chute_managed_configuration_startup_update").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), scheduled.map { it.state })
        val local = save("remote.conf", "/fresh.conf")
        assertEquals(ListenableWorker.Result.success(), runWorker(app, ManagedConfigurationUpdateWorker::class.java))
        // The local header stays, the downloaded one is dropped; the body is the server's.
        assertEquals(local.lines().first() + "\n[Proxy Group]\nMain = select, DIRECT, REJECT", file("remote.conf").readText())
        assertTrue(app.getSharedPreferences("Chute_ManagedConfigurationUpdates", Context.MODE_PRIVATE).getLong("last_update_${url("/fresh.conf")}", 0) > 0)
        // Within the interval the next run does not download again.
        runWorker(app, ManagedConfigurationUpdateWorker::class.java)
        assertEquals(1, hits["/fresh.conf"]!!.get())
    }

    @Test
    fun failedOrForeignDownloadsLeaveTheFileDueForTheNextRun() {
        val broken = save("broken.conf", "/missing.conf")
        val foreign = save("foreign.conf", "/singbox.json")
        repeat(2) { assertEquals(ListenableWorker.Result.success(), runWorker(app, ManagedConfigurationUpdateWorker::class.java)) }
        assertEquals(broken, file("broken.conf").readText())
        assertEquals(foreign, file("foreign.conf").readText())
        assertEquals(2, hits["/missing.conf"]!!.get())
        assertEquals(2, hits["/singbox.json"]!!.get())
    }
}
