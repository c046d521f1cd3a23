/*
 * Reports the host's network state on macOS by combining an injected link-type probe with SSID
 * lookups run as shell commands. The network type comes from the probe first; only when the probe
 * gives Unknown does a readable SSID turn the answer into WiFi. The SSID is read with
 * networksetup, falling back to system_profiler, and the result is cached for one second so
 * repeated queries don't re-run the commands. The command runner, link type and gateway are
 * constructor lambdas that default to the companion's runCommand and KLSystemNetwork, and
 * cellularType always returns null.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Network.KLSystemNetworkType
import java.util.concurrent.TimeUnit

internal class KLMacOSSystemNetworkProvider(
    private val commandRunner: (List<String>) -> String? = Companion::runCommand,
    private val linkType: () -> KLSystemNetworkType = { KLSystemNetwork.physicalNetworkType() },
    private val defaultGateway: () -> String? = { KLSystemNetwork.physicalDefaultGatewayIPv4() },
) : KLSystemNetworkProvider {

    // Last SSID lookup with its capture time; a null result is cached too, so a failed lookup is
    // not retried until the window expires.
    private var currentSSIDSnapshot: SSIDSnapshot? = null

    override fun networkType(): KLSystemNetworkType {
        // A probe that throws is treated the same as an Unknown answer.
        val type = runCatching { linkType() }.getOrDefault(KLSystemNetworkType.Unknown)
        if (type != KLSystemNetworkType.Unknown) return type
        // Any readable SSID means WiFi; with none, Unknown is returned unchanged.
        return if (currentSSID() != null) KLSystemNetworkType.WiFi else type
    }

    override fun isOnWifi(): Boolean = networkType() == KLSystemNetworkType.WiFi

    override fun routerIP(): String? = runCatching { defaultGateway() }.getOrNull()

    // isOnWifi may already have called currentSSID, so this second call is normally served from
    // the one-second cache.
    override fun ssid(): String? = if (isOnWifi()) currentSSID() else null

    override fun cellularType(): String? = null

    private fun currentSSID(): String? {
        val nowNanos = System.nanoTime()
        val cached = currentSSIDSnapshot?.takeIf {
            // Example: a snapshot taken at t is reused at t+0.5s and refreshed at t+1.2s.
            nowNanos - it.capturedAtNanos <= CURRENT_SSID_CACHE_NANOS
        }
        if (cached != null) return cached.value

        // system_profiler runs only when networksetup yields no SSID.
        val fresh = networksetupSSID() ?: systemProfilerSSID()
        // The time is read after the commands finish, so the cache window starts when the lookup
        // completes.
        currentSSIDSnapshot = SSIDSnapshot(fresh, System.nanoTime())
        return fresh
    }

    private fun networksetupSSID(): String? {
        val device = wifiDevice() ?: return null
        val output = commandRunner(listOf("networksetup", "-getairportnetwork", device)) ?: return null
        if (output.contains("not associated", ignoreCase = true)) return null

        // Example: "Current Wi-Fi Network: Home" yields "Home"; the prefix check guarantees a
        // colon is present.
        val rawSsid = output.lineSequence().map { it.trim() }.firstNotNullOfOrNull { line ->
            when {
                line.startsWith("Current Wi-Fi Network:", ignoreCase = true) ->
                    line.substringAfter(":", line).trim()
                line.startsWith("Current AirPort Network:", ignoreCase = true) ->
                    line.substringAfter(":", line).trim()
                else -> null
            }
        }
        return KLSystemNetworkManager.normalizeSSID(rawSsid)
    }

    private fun systemProfilerSSID(): String? {
        val output = commandRunner(listOf("system_profiler", "SPAirPortDataType")) ?: return null
        return KLSystemNetworkManager.normalizeSSID(parseSystemProfilerSSID(output))
    }

    private fun wifiDevice(): String? {
        val output = commandRunner(listOf("networksetup", "-listallhardwareports")) ?: return null
        return parseWifiDevice(output)
    }

    companion object {
        private const val CURRENT_SSID_CACHE_NANOS = 1_000_000_000L

        data class SSIDSnapshot(
            val value: String?,
            val capturedAtNanos: Long,
        )

        fun defaultWifiDevice(): String? {
            val output = runCommand(listOf("networksetup", "-listallhardwareports")) ?: return null
            return parseWifiDevice(output)
        }

        /**
         * Finds the "Current Network Information:" header and takes the text before the colon on
         * the next non-blank line that is indented deeper. Example: a header at indent 10 followed
         * by "Home:" at indent 12 gives "Home". A line at the same or smaller indent ends the
         * block with no result.
         */
        private fun parseSystemProfilerSSID(output: String): String? {
            var networkInfoIndent: Int? = null
            for (line in output.lines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                val firstContentIndex = line.indexOfFirst { !it.isWhitespace() }
                val indent = if (firstContentIndex >= 0) firstContentIndex else line.length
                if (networkInfoIndent != null) {
                    if (indent > networkInfoIndent) {
                        return trimmed.substringBefore(":").trim().takeIf { it.isNotEmpty() }
                    }
                    // Left the "Current Network Information:" block without finding an entry
                    networkInfoIndent = null
                }
                // This runs after the reset, so a header line can open a new block even right
                // after an empty one.
                if (trimmed.equals("Current Network Information:", ignoreCase = true)) {
                    networkInfoIndent = indent
                }
            }
            return null
        }

        /**
         * Tracks whether the current section belongs to a Wi-Fi, WiFi or AirPort hardware port and
         * returns the first Device line inside such a section. Example: "Hardware Port: Wi-Fi"
         * followed by "Device: en0" gives "en0"; Device lines under other ports are skipped.
         */
        private fun parseWifiDevice(output: String): String? {
            var inWifiPort = false
            for (line in output.lines()) {
                val trimmed = line.trim()
                when {
                    trimmed.startsWith("Hardware Port:", ignoreCase = true) -> {
                        val port = trimmed.substringAfter(":", trimmed).trim()
                        inWifiPort = port.equals("Wi-Fi", ignoreCase = true) ||
                                port.equals("WiFi", ignoreCase = true) ||
                                port.equals("AirPort", ignoreCase = true)
                    }
                    inWifiPort && trimmed.startsWith("Device:", ignoreCase = true) ->
                        return trimmed.substringAfter(":", trimmed).trim().takeIf { it.isNotEmpty() }
                }
            }
            return null
        }

        /**
         * Merges stderr into stdout and returns the text only on exit code 0. A run that outlives
         * two seconds is killed and yields null, and any exception also yields null.
         */
        private fun runCommand(command: List<String>): String? {
            return runCatching {
                val process = ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .start()
                var output = ""
                // Output is drained on its own thread so a child that fills its pipe can't stall
                // waitFor.
                val reader = Thread {
                    runCatching {
                        output = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    }
                }
                reader.start()
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    process.destroyForcibly()
                    return null
                }
                // Waits for the reader so output holds the full text before it is returned.
                reader.join()
                if (process.exitValue() != 0) null else output
            }.getOrNull()
        }
    }
}
