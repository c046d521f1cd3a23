package com.CalreZa.KLNEKit.Manager

import java.net.SocketTimeoutException
import java.util.Locale

/**
 * Notices a path that swallows traffic: outbound dials go unanswered to several distinct hosts
 * within one window while nothing at all is received, and reports it once per window through
 * KLReportManager.recordPathBlackhole. A dial that connects, a network change and every start or
 * stop begin a new window.
 */
object KLPathBlackholeDetector {
    private const val WINDOW_SECONDS = 30.0
    private const val MIN_TIMEOUTS = 6
    private const val MIN_DISTINCT_HOSTS = 3
    private const val CAUSE_CHAIN_CAP = 8

    private val lock = Any()
    private var windowStart = 0.0
    private var windowRx = 0L
    private var timeouts = 0
    private val hosts = HashSet<String>()
    private var lastHost: String? = null
    private var reported = false

    /**
     * An unanswered dial: no error at all, a timeout, or an unreachable network or host, found
     * within eight causes. A refusal is an answer and does not count.
     */
    fun isBlackholeLikeConnectError(error: Throwable?): Boolean {
        if (error == null) return true
        var current: Throwable? = error
        repeat(CAUSE_CHAIN_CAP) {
            val c = current ?: return false
            if (c is SocketTimeoutException) return true
            val text = (c.message ?: "").lowercase(Locale.ROOT)
            if (text.contains("refused")) return false
            if (text.contains("timed out") || text.contains("timeout") ||
                text.contains("unreachable") || text.contains("no route to host")
            ) return true
            current = c.cause.takeIf { it !== c }
        }
        return false
    }

    fun noteOutboundConnectFailure(host: String?, error: Throwable?) {
        if (!isBlackholeLikeConnectError(error) || KLOfflineGuard.isOffline()) return
        val now = KLTimerManager.preciseTime
        val rx = KLTrafficManager.INSTANCE.globalRx
        val report = synchronized(lock) {
            // Anything received since the window began means the path still carries traffic.
            if (timeouts == 0 || now - windowStart > WINDOW_SECONDS || rx != windowRx) {
                windowStart = now
                windowRx = rx
                timeouts = 0
                hosts.clear()
                reported = false
            }
            timeouts += 1
            if (!host.isNullOrEmpty()) {
                hosts += host
                lastHost = host
            }
            if (!reported && timeouts >= MIN_TIMEOUTS && hosts.size >= MIN_DISTINCT_HOSTS) {
                reported = true
                Triple(timeouts, hosts.size, now - windowStart)
            } else {
                null
            }
        } ?: return
        KLLogWarning { "Path looks black-holed: ${report.first} dials to ${report.second} hosts went unanswered in ${report.third.toInt()} s" }
        KLReportManager.recordPathBlackhole(report.first, report.second, report.third, lastHost)
    }

    fun noteOutboundConnectSuccess() {
        reset()
    }

    fun networkPathChanged() {
        reset()
    }

    fun reset() {
        synchronized(lock) {
            timeouts = 0
            hosts.clear()
            lastHost = null
            reported = false
        }
    }
}
