package com.CalreZa.KLNEKit

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

/** Loopback helpers for the control-surface tests: free ports, an engine start, HTTP calls. */
object ControlTestSupport {
    fun freePort(): Int = ProxyingTestSupport.freePort()

    /** Starts the engine from [extraGeneral] lines on loopback listeners, FINAL to DIRECT. */
    fun startEngine(extraGeneral: String): KLConfiguration {
        val dir = Files.createTempDirectory("kl-control").toFile()
        KLRunManager.globalPath = KLPath("test").apply {
            configContentPath(dir.absolutePath)
            configTmpPath(dir.absolutePath)
            configShareParentPath(dir.absolutePath)
        }
        val text = """
            [General]
            loglevel = notify
            interface = 127.0.0.1
            port = ${freePort()}
            socks-interface = 127.0.0.1
            socks-port = ${freePort()}
            dns-server = 127.0.0.1:${freePort()}
            $extraGeneral

            [Rule]
            FINAL, DIRECT
        """.trimIndent()
        val configuration = KLConfiguration(content = text).apply { dnsPort = freePort() }
        KLRunManager.startWithConfiguration(configuration)
        return configuration
    }

    class Answer(val status: Int, val headers: Map<String, List<String>>, val text: String) {
        val json: JsonObject get() = JsonParser.parseString(text).asJsonObject
    }

    fun http(method: String, url: String, body: String? = null, headers: Map<String, String> = emptyMap()): Answer {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.connectTimeout = 5000
        connection.readTimeout = 30000
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                connection.setRequestProperty("Content-Type", "application/json")
            }
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        return Answer(status, connection.headerFields.filterKeys { it != null }, text)
    }
}
