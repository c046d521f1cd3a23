package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.Locale

class KLConfiguration() {
    private val canonicalizedSourceLines: MutableMap<Int, String> = mutableMapOf()
    var fallbackDNSServers: List<String> = emptyList()
        private set
    private var fallbackDNSSeedLineNum: Int? = null
    private var fallbackDNSSeededBySystemFlag: Boolean = false
    private var hijackDNS: List<String> = emptyList()
        private set
    private var errorLines: MutableList<KLLine> = mutableListOf()
    private var suspends: List<KLSSIDSuspend> = emptyList()
    private val hostSSIDLineNums: MutableSet<Int> = mutableSetOf()

    private fun processFallbackDNSServer(line: KLLine, value: String) {
        // A second fallback-dns-server line is an error unless the current list was seeded by the
        // system; a seeded list is merged instead.
        if (fallbackDNSServers.isNotEmpty() && !fallbackDNSSeededBySystemFlag) {
            line.setError("Multiple fallback-dns-server Configuration")
            errorLines.add(line)
        } else {
            // 解析本行条目,与已存在的 fallbackDNSServers 合并。
            val serverEntries = parseDNSPoolValue(value, "fallback-dns-server")
            if (serverEntries.isEmpty()) {
                val manager = KLLogManager
                val level = KLLogLevel.Notify
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "fallback-dns-server has no valid entry, ignored" }, level)
                }
                // A line with no valid entry changes nothing, so the seeded state and any later
                // merge are kept.
                return
            }
            // 同一地址(# 前部分,不区分大小写)在新旧条目中都出现时,保留本行的新条目,丢弃旧条目。
            val merged = serverEntries.toMutableList()
            for (old in fallbackDNSServers) {
                var dup = false
                for (new in merged) {
                    var a = new.substringBefore('#', new).trim()
                    var b = old.substringBefore('#', old).trim()
                    if (a.equals(b, ignoreCase = true)) { dup = true; break }
                }
                if (!dup) merged.add(old)
            }
            fallbackDNSServers = merged
            // Once a configured line has been merged, any further fallback-dns-server line is
            // reported as a duplicate.
            fallbackDNSSeededBySystemFlag = false
            // 丢弃系统上报值对应的源行记录。
            fallbackDNSSeedLineNum?.let { canonicalizedSourceLines.remove(it) }
            fallbackDNSSeedLineNum = null
        }
    }
    private fun processHijackDNS(line: KLLine, value: String) {
        if (hijackDNS.isNotEmpty()) {
            line.setError("Multiple Hijack DNS Configuration")
            errorLines.add(line)
        } else {
            val valid = mutableListOf<String>()
            val invalidComponents = mutableListOf<String>()
            // Entries without a port get the default one; invalid entries are logged and dropped.
            for (component in value.split(",")) {
                val trimmed = component.trim()
                if (trimmed.isEmpty()) continue
                val utils = KLUtils
                // The result is checked again, so an entry that still fails the port format after
                // the default port is added is dropped.
                val normalized = if (utils.isDNSPortFormat(trimmed)) trimmed else hijackDNSEntryWithDefaultPort(trimmed)
                if (normalized != null && utils.isDNSPortFormat(normalized)) valid.add(normalized)
                else invalidComponents.add(trimmed)
            }
            for (invalid in invalidComponents) {
                val manager = KLLogManager
                val level = KLLogLevel.Notify
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "Invalid Hijack DNS entry ignored: $invalid" }, level)
                }
            }
            // The list stays empty when every entry is invalid, so a later hijack line is not
            // reported as a duplicate.
            if (valid.isEmpty()) {
                hijackDNS = emptyList()
                line.setError("Illegal Hijack DNS Configuration - all entries cleared")
                errorLines.add(line)
            } else {
                hijackDNS = valid
            }
        }
    }
    private fun processHostSSIDLine(line: KLLine, cmd: String, host: String) {
        // cmd must be at least 5 characters long; the SSID is whatever follows them.
        val ssid = cmd.substring(5).trim()
        var dnsRaw = host
        // The "server:" prefix is matched without regard to case, and all 7 of its characters are
        // removed.
        if (dnsRaw.lowercase(Locale.ROOT).startsWith("server:")) dnsRaw = dnsRaw.substring(7)
        val servers = KLUtils.trimmedCommaComponents(dnsRaw)
        // 空 SSID、空 DNS 列表或构造失败,都走 build-error 处理路径。
        val rule = if (ssid.isNotEmpty() && servers.isNotEmpty()) runCatching {
            KLSSIDSuspend(line.lineNum, "\"$ssid\" dns-server=${servers.joinToString(",")}")
        }.getOrNull() else null
        if (rule == null) {
            val msg = "Build host error"
            logConfigurationError(msg)
            line.setError(msg)
            errorLines.add(line)
        } else {
            suspends += rule
            hostSSIDLineNums.add(line.lineNum)
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "Host SSID rule added: $ssid" }, level)
            }
        }
    }
}
