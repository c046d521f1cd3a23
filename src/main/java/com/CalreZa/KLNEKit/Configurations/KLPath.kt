/*
 * Derives file and folder paths from three configurable roots and a run id. configContentPath,
 * configShareParentPath and configTmpPath set the roots, and until a root is set, each path built
 * from it is null. Per-run data sits under the share parent in a folder named by runId, while
 * endpoint, token and run-marker files sit directly under the share parent. ensureDirectories and
 * validatePaths read the same roots, so the config calls must come first.
 */
package com.CalreZa.KLNEKit.Configurations

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

class KLPath(private val runId: String) {
    private var contentPath: String? = null
    /**
     * Fixed once at construction, so each logPath call on this instance names the same file.
     */
    private val logFileName = "${LocalDateTime.now().format(LOG_TIME_FORMAT)}.log"
    private var shareParentPath: String? = null
    private var tmpPath: String? = null

    /**
     * Per-run root, shareParent/runId; null until the share parent is configured.
     */
    private fun shareRoot(): String? = this.shareParentPath?.let { "$it/$runId" }

    fun communicationPath(): String? = this.shareRoot()?.let { "$it/communication" }

    fun controlEndpointPath(): String? = this.shareParentPath?.let { "$it/control-endpoint" }

    fun controlTokenPath(): String? = this.shareParentPath?.let { "$it/control-token" }

    /**
     * Maps "tmp", "share" and "content" to the configured roots; any other name, or an unset root,
     * gives null.
     */
    fun debugRootURLForName(rootName: String): String? = when (rootName) {
        "tmp" -> this.tmpPath
        "share" -> this.shareParentPath
        "content" -> this.contentPath
        else -> null
    }

    fun dumpDataFolder(): String? = this.shareRoot()?.let { "$it/dump" }

    /**
     * Creates the mitm, per-run, dump, icon and ruleset folders together with their parents; a
     * path whose root is unset is skipped.
     */
    fun ensureDirectories() {
        listOf(
            this.mitMFolderPath(),
            this.shareRoot(),
            this.dumpDataFolder(),
            this.iconFolder(),
            this.ruleSetFolder(),
        ).forEach { path ->
            File(path ?: return@forEach).mkdirs()
        }
    }

    /**
     * Two candidate database files under the content path, in priority order; empty when the
     * content path is unset.
     */
    fun geoipCandidatePaths(): List<String> = this.contentPath?.let {
        listOf("$it/GeoLite2-Country.mmdb", "$it/GEOIP.mmdb")
    } ?: emptyList()

    /**
     * Returns the first candidate that exists as a file, or the first candidate if none does.
     * validatePaths accepts either file.
     */
    fun geoipPath(): String? = this.geoipCandidatePaths().let { paths ->
        paths.firstOrNull { File(it).isFile } ?: paths.firstOrNull()
    }

    fun iconFolder(): String? = this.shareRoot()?.let { "$it/icon" }

    fun ipasnPath(): String? = this.contentPath?.let { "$it/GeoLite2-ASN.mmdb" }

    fun logPath(): String? = this.shareRoot()?.let { "$it/$logFileName" }

    fun mcpEndpointPath(): String? = this.shareParentPath?.let { "$it/mcp-endpoint" }

    /**
     * Sits under the tmp root rather than the share root, but is still scoped by runId.
     */
    fun mitMFolderPath(): String? = this.tmpPath?.let { "$it/$runId/mitm" }

    fun ruleSetFolder(): String? = this.shareRoot()?.let { "$it/ruleset" }

    fun runMarkerPath(): String? = this.shareParentPath?.let { "$it/last-run.json" }

    fun serverInfoRegistryPath(): String? = this.shareRoot()?.let { "$it/server-info.registry" }

    /**
     * Prefers the content path, then the share parent; if neither is set the result is null.
     */
    fun tailscaleCredentialFolder(): String? {
        val root = this.contentPath ?: this.shareParentPath ?: this.shareRoot()
        return root?.let { "$it/tailscale" }
    }

    fun tunnelDBPath(): String? = this.shareRoot()?.let { "$it/tunnel.db" }

    private fun existsAsDirectory(path: String?): Boolean = path?.let { File(it).isDirectory } ?: false

    private fun existsAsFile(path: String?): Boolean = path?.let { File(it).isFile } ?: false

    // Drops trailing separators; a path made only of separators is kept as given.
    private fun normalizePath(path: String): String {
        // Whitespace is trimmed first: " /data/x// " becomes "/data/x", while "/" stays "/".
        val trimmed = path.trim()
        return trimmed
            .trimEnd('/', File.separatorChar)
            .ifEmpty { trimmed }
    }

    fun configContentPath(path: String) {
        this.contentPath = normalizePath(path)
    }

    fun configShareParentPath(path: String) {
        this.shareParentPath = normalizePath(path)
    }

    fun configTmpPath(path: String) {
        this.tmpPath = normalizePath(path)
    }

    /**
     * Passes, in order, whether content, tmp and share parent are directories, whether at least
     * one geo candidate is a file, and whether the ASN database is a file; an unset root yields
     * false.
     */
    fun validatePaths(): KLPathValidation = KLPathValidation(
        this.existsAsDirectory(this.contentPath),
        this.existsAsDirectory(this.tmpPath),
        this.existsAsDirectory(this.shareParentPath),
        this.geoipCandidatePaths().any { path -> File(path).isFile },
        this.existsAsFile(this.ipasnPath()),
    )
}

/**
 * Fourteen-digit local timestamp with second resolution, used for the log file name, so names sort
 * in time order as strings.
 */
val LOG_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
