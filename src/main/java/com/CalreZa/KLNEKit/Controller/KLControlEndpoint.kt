/*
 * Publishes the control endpoint's state as a pretty-printed JSON object of string values, so
 * another process can find its URL and token. write builds the record and replaces the file
 * through a temporary sibling, so readers see whole content rather than a partial write; remove
 * deletes the file. I/O failures are swallowed rather than thrown.
 */
package com.CalreZa.KLNEKit.Controller

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID

/** Mirrors the live control endpoint state to a file that other processes can read. */
internal object KLControlEndpoint {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()

    /**
     * Uses the part of the runtime name before '@'; if the lookup throws, the record says "0".
     */
    private fun currentPid(): String = runCatching {
        ManagementFactory.getRuntimeMXBean().name.substringBefore('@')
    }.getOrDefault("0")

    private fun writeAtomically(file: File, bytes: ByteArray) {
        val parent = file.parentFile ?: return
        if (!parent.isDirectory && !parent.mkdirs()) return
        // A random name keeps concurrent writers apart, and the same directory keeps the later
        // move on one file system.
        val tmp = File(parent, "${file.name}.${UUID.randomUUID()}.tmp")
        try {
            tmp.writeBytes(bytes)
            // The endpoint names the control-channel token: keep the file owner-only.
            runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
            // Falls back to a plain replacing move when the file system cannot move atomically.
            try {
                Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            // On failure the temporary file is removed and the error is dropped, so callers never
            // see it.
            runCatching { tmp.delete() }
        }
    }

    fun remove(path: String?) {
        if (path.isNullOrEmpty()) return
        runCatching { File(path).delete() }
    }

    /** Writes the endpoint record; with [running] false it records [errorMessage] instead of the token. */
    fun write(
        path: String?, configured: Boolean, running: Boolean,
        host: String, port: Int, token: String?, anonymous: Boolean,
        uiEnabled: Boolean, errorMessage: String?
    ) {
        if (path.isNullOrEmpty()) return
        val map = mutableMapOf<String, Any>(
            "pid" to currentPid(),
            "configured" to if (configured) "1" else "0",
            "running" to if (running) "1" else "0"
        )
        if (configured) {
            val locallyReachableHost = when (host) {
                "0.0.0.0" -> "127.0.0.1"
                "::", "[::]" -> "::1"
                else -> host
            }
            val urlHost = if (locallyReachableHost.contains(":") && !locallyReachableHost.startsWith("[")) "[$locallyReachableHost]" else locallyReachableHost
            map["host"] = locallyReachableHost
            map["port"] = port.toString()
            map["url"] = "http://$urlHost:$port"
            map["ui"] = if (running && uiEnabled) "1" else "0"
            // The token appears only while running; a stopped endpoint may carry the error text
            // instead.
            if (running) {
                map["token"] = token ?: ""
                map["anonymous"] = if (anonymous) "1" else "0"
            }
            else if (!errorMessage.isNullOrEmpty()) map["error"] = errorMessage
        }
        writeAtomically(File(path), gson.toJson(map).toByteArray(Charsets.UTF_8))
    }
}
