package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate, KLNotificationDelegate {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    private var hostsGeneration: Long = 0
    private var useSysLib: Boolean = false
    internal var port: Int = 0
    internal var host: String? = null

    /**
     * Plain class, not data class, so equality is by identity. The network and hosts generations
     * are read once when it is built, so later changes leave them unchanged. upstreamId stays -1
     * until one is assigned, and attempts are unlimited unless upstreamAttemptLimit is lowered.
     */
    class KLLocalRedirect(
        val host: String,
        val port: Int,
        val question: KLDNSQuestion,
        val id: ByteArray,
        val originalRequestData: ByteArray,
        val networkGeneration: Int = currentNetworkGeneration(),
        val hostsGeneration: Long = currentHostsGeneration(),
        var upstreamId: Int = -1,
        var generation: Long = 0,
        var activated: Boolean = false,
        var admissionClaimed: Boolean = false,
        var admissionBytes: Int = 0,
        var bestResponseAdmissionBytes: Int = 0,
        var bestNonTerminalResponseData: ByteArray? = null,
        var bestNonTerminalResponseSource: String? = null,
        var bestNonTerminalResponseRank: Int = 0,
        var upstreamAttemptLimit: Int = Integer.MAX_VALUE,
        val servers: MutableSet<String> = mutableSetOf(),
        val timeoutKeys: MutableSet<String> = mutableSetOf(),
        var role: KLDNSUpstreamRole = KLDNSUpstreamRole.Primary,
        var poolFallbackIssued: Boolean = false,
        @Volatile var refusedOffline: Boolean = false,
        // 这个请求是否会被路由到 JS 脚本执行。
        var scriptRouted: Boolean = false,
        // 该 DNS 请求对应的脚本输出。
        @Volatile var scriptRun: ScriptExecutionResult? = null,
        var skipsHeldBackUpstreams: Boolean = false,
        var heldBackSkipped: Int = 0,
        val probes: MutableMap<String, Float> = HashMap(),
        var awaitsPlainFallback: Boolean = false,
        var emptyAnswerGraceStarted: Boolean = false,
        var sentName: String? = null,
        val spellingMismatchServers: MutableSet<String> = HashSet(),
        val ecsCarriedSources: MutableSet<String> = HashSet(),
        val ecsDroppedSources: MutableSet<String> = HashSet(),
    )

    /**
     * Data class, so two breakdowns are equal when all five fields match, including useSysLib.
     */
    data class KLPlainBreakdown(
        val ipv4: List<String>,
        val ipv6: List<String>,
        val proxied: List<String>,
        val tcp: List<String>,
        val useSysLib: Boolean,
    )
}
