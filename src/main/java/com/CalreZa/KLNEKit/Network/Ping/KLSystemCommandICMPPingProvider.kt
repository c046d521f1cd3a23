/*
 * Runs the operating system's ping tool once and turns its exit code and merged output text into a
 * KLPingResult. ping first normalizes the host and builds an argument list for the platform. It
 * then calls processRunner, whose default starts the process, waits up to the timeout and reads
 * stdout together with stderr. The output is classified in a fixed order: unreachable phrases
 * first, then timeout phrases, then exit code 0 as OK with a parsed latency. processRunner can be
 * injected so that classification can run on prepared output without starting a process.
 */
package com.CalreZa.KLNEKit.Network.Ping

import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong

class KLSystemCommandICMPPingProvider(
    private val processRunner: (List<String>, Int) -> KLCommandICMPPingOutput = Companion::runPingCommand,
) : KLICMPPingProvider {
    override fun ping(host: String, timeout: Int): KLPingResult {
        val normalizedHost = normalizedTarget(host)
        return when {
            // A blank host gives NotReachable without starting a process.
            normalizedHost.isBlank() -> {
                KLPingResult(KLPingResultType.NotReachable, -1)
            }
            else -> {
                try {
                    val processResult = processRunner(commandFor(normalizedHost, timeout), timeout)
                    // Unreachable text is checked before timeout text, so output with both an
                    // unreachable message and a 100% loss line counts as NotReachable. A nonzero
                    // exit with no recognized text, including the runner's own timeout result,
                    // counts as Timeout.
                    when {
                        isNotReachableOutput(processResult.output) -> KLPingResult(KLPingResultType.NotReachable, -1)
                        isTimeoutOutput(processResult.output) -> KLPingResult(KLPingResultType.Timeout, -1)
                        // An exit code of 0 with no parseable time gives latency 0, not -1.
                        processResult.exitCode == 0 -> KLPingResult(KLPingResultType.OK, parseLatency(processResult.output) ?: 0L)
                        else -> KLPingResult(KLPingResultType.Timeout, -1)
                    }
                } catch (e: Exception) {
                    // Failures such as a missing ping executable make ProcessBuilder.start throw,
                    // which gives SystemError.
                    KLPingResult(KLPingResultType.SystemError, -1)
                }
            }
        }
    }

    // Builds the platform's ping command; Linux takes the timeout in seconds, macOS and Windows in milliseconds.
    private fun commandFor(host: String, timeout: Int): List<String> {
        // The timeout is rounded up to whole seconds with a minimum of 1: 1500 ms gives 2, and 0
        // or a negative value gives 1.
        val timeoutSeconds = ((timeout + 999) / 1000).coerceAtLeast(1)
        val osName = System.getProperty("os.name").lowercase(Locale.ROOT)
        // Any colon marks the host as IPv6, which is why normalizedTarget strips brackets before
        // this runs.
        val isIPv6 = host.contains(":")
        // An OS that matches none of these branches gets a plain single ping with no wait limit,
        // and only runPingCommand's wait bounds it.
        return when {
            osName.contains("linux") && isIPv6 -> listOf("ping", "-6", "-c", "1", "-W", timeoutSeconds.toString(), host)
            osName.contains("linux") -> listOf("ping", "-c", "1", "-W", timeoutSeconds.toString(), host)
            (osName.contains("mac") || osName.contains("darwin")) && isIPv6 ->
                listOf("ping6", "-c", "1", "-W", timeout.coerceAtLeast(1).toString(), host)
            osName.contains("mac") || osName.contains("darwin") ->
                listOf("ping", "-c", "1", "-W", timeout.coerceAtLeast(1).toString(), host)
            osName.contains("win") && isIPv6 ->
                listOf("ping", "-6", "-n", "1", "-w", timeout.coerceAtLeast(1).toString(), host)
            osName.contains("win") -> listOf("ping", "-n", "1", "-w", timeout.coerceAtLeast(1).toString(), host)
            else -> listOf("ping", "-c", "1", host)
        }
    }

    private fun isNotReachableOutput(output: String): Boolean {
        // This is a case-insensitive substring match against the merged stdout and stderr. It
        // covers name-resolution failures, unreachable replies and TTL-exceeded replies.
        return output.contains("unknown host", ignoreCase = true) ||
            output.contains("Name or service not known", ignoreCase = true) ||
            output.contains("cannot resolve", ignoreCase = true) ||
            output.contains("could not find host", ignoreCase = true) ||
            output.contains("Temporary failure in name resolution", ignoreCase = true) ||
            output.contains("Destination Host Unreachable", ignoreCase = true) ||
            output.contains("Destination Net Unreachable", ignoreCase = true) ||
            output.contains("No route to host", ignoreCase = true) ||
            output.contains("Host is down", ignoreCase = true) ||
            output.contains("Network is unreachable", ignoreCase = true) ||
            output.contains("TTL expired", ignoreCase = true) ||
            output.contains("Time to live exceeded", ignoreCase = true) ||
            output.contains("General failure", ignoreCase = true)
    }

    private fun isTimeoutOutput(output: String): Boolean {
        return output.contains("Request timed out", ignoreCase = true) ||
            Regex("100(?:\\.0+)?%\\s+packet loss", RegexOption.IGNORE_CASE).containsMatchIn(output) ||
            output.contains("100% loss", ignoreCase = true)
    }

    // Strips surrounding whitespace and the brackets of a bracketed IPv6 address.
    private fun normalizedTarget(host: String): String {
        val trimmed = host.trim()
        // Brackets are stripped only when a colon is present, so "[name]" stays as it is.
        return if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.contains(":")) {
            trimmed.substring(1, trimmed.length - 1)
        } else {
            trimmed
        }
    }

    private fun parseLatency(output: String): Long? {
        // The first per-reply time is used and rounded: "time=12.6 ms" gives 13, and "time<1ms"
        // gives 1.
        val latency = Regex("time[=<]([0-9]+(?:\\.[0-9]+)?)\\s*ms", RegexOption.IGNORE_CASE)
            .find(output)
            ?.groupValues
            ?.getOrNull(1)
            ?.toDoubleOrNull()
        if (latency != null) {
            return latency.roundToLong()
        }
        // The summary average is used only when no per-reply time matched, as in "Average = 4ms".
        val average = Regex("Average\\s*=\\s*([0-9]+)ms", RegexOption.IGNORE_CASE)
            .find(output)
            ?.groupValues
            ?.getOrNull(1)
        if (average != null) {
            return average.toLongOrNull()
        }
        // A null result makes ping report latency 0.
        return null
    }

    companion object Companion {
        private fun runPingCommand(command: List<String>, timeout: Int): KLCommandICMPPingOutput {
            val process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .start()
            // The process gets at least 1 ms to finish, even for a timeout of zero or less.
            val finished = process.waitFor(timeout.toLong().coerceAtLeast(1), TimeUnit.MILLISECONDS)
            if (!finished) {
                // On expiry the process is killed and a synthetic exit code of 1 with the output
                // "timeout" is returned. That text matches no phrase, so ping maps it to Timeout
                // through the nonzero exit code.
                process.destroyForcibly()
                return KLCommandICMPPingOutput(
                    exitCode = 1,
                    output = "timeout"
                )
            }
            // The output is read only after the process has exited.
            return KLCommandICMPPingOutput(
                exitCode = process.exitValue(),
                output = process.inputStream.bufferedReader().readText()
            )
        }
    }
}
