package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Controller.KLHARExport
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Record.KLProxySocketRecordType
import com.CalreZa.KLNEKit.Record.KLTunnelRecord
import com.CalreZa.KLNEKit.Record.KLTunnelStatus
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KLRecordManagerTest {
    @After
    fun tearDown() = KLRecordManager.stop()

    private fun closed(id: Int, host: String, process: String?) = KLTunnelRecord(id).apply {
        this.host = host
        port = 80
        status = KLTunnelStatus.Closed
        proxyRecord = KLProxySocketRecord(KLProxySocketRecordType.HTTP).apply {
            processName = process
            headerString = "GET /index.html HTTP/1.1\r\nHost: $host\r\n\r\n"
        }
    }

    private fun start(backend: String) {
        val file = Files.createTempDirectory("kl-records").resolve("tunnel.db").toFile()
        KLRecordManager.start(true, false, backend, file.absolutePath, true, true, false, false, emptyList())
    }

    @Test
    fun sqliteBackendPagesClosedRecords() {
        start("sqlite")
        assertTrue(KLRecordManager.persistentEnabled)
        for (id in 1..5) KLRecordManager.updateTunnel(closed(id, "h$id.test", if (id % 2 == 0) "even" else "odd"), closed = true)

        val newest = KLRecordManager.closedRecordJSONPage("last_count", count = 2)!!
        assertEquals(listOf(5L, 4L), newest.objects.map { it.id })
        assertTrue(newest.hasMore)
        val next = KLRecordManager.closedRecordJSONPage("last_count", count = 2, before = newest.nextCursor)!!
        assertEquals(listOf(3L, 2L), next.objects.map { it.id })

        val range = KLRecordManager.closedRecordJSONPage("from_to", boundary1 = 2, boundary2 = 4, count = 10)!!
        assertEquals(listOf(2L, 3L, 4L), range.objects.map { it.id })
        assertFalse(range.hasMore)

        val even = KLRecordManager.closedRecordJSONPage("last_count", count = 10, process = "even")!!
        assertEquals(listOf(4L, 2L), even.objects.map { it.id })
        // A process name with SQL in it is only a value.
        assertTrue(KLRecordManager.closedRecordJSONPage("last_count", count = 10, process = "x' OR '1'='1")!!.objects.isEmpty())
        assertEquals(listOf("even", "odd"), KLRecordManager.processPageAfter(null, 10)!!.processes)
    }

    @Test
    fun inMemoryFromCountPagesForward() {
        start("jsonl")
        for (id in 1..5) KLRecordManager.updateTunnel(closed(id, "h$id.test", null), closed = true)
        val after1 = KLRecordManager.closedRecordJSON("from_count", startId = 1, limit = 2)
            .map { com.google.gson.JsonParser.parseString(it).asJsonObject["endId"].asInt }
        assertEquals(listOf(2, 3), after1)
    }

    @Test
    fun harExportOfRecords() {
        start("jsonl")
        val record = closed(1, "har.test", "app")
        val har = KLHARExport.har(listOf(record, KLTunnelRecord(2)))
        @Suppress("UNCHECKED_CAST")
        val log = har["log"] as Map<String, Any?>
        val entries = log["entries"] as List<Map<String, Any?>>
        assertEquals(1, entries.size)
        @Suppress("UNCHECKED_CAST")
        val request = entries[0]["request"] as Map<String, Any?>
        assertEquals("GET", request["method"])
        assertEquals("http://har.test/index.html", request["url"])
    }
}
