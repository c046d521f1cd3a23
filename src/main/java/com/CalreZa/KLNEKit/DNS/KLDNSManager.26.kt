package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.Service.KLDNSServerDelegate
import com.CalreZa.KLNEKit.JavaScript.ScriptExecutionResult
import com.CalreZa.KLNEKit.Manager.KLTimerDelegate
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPListenerDelegate
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

object KLDNSManager : KLUDPListenerDelegate, KLTimerDelegate, KLDNSServerDelegate,
    KLNotificationDelegate {

    /**
     * Only entry is required. Every other option defaults to off, null or empty.
     */
    data class KLDNSUpstreamOptions(
        val entry: String,
        val viaProxy: Boolean = false,
        val policyName: String? = null,
        val useH3: Boolean = false,
        val skipCertVerify: Boolean = false,
        val disabledQTypes: List<Int> = emptyList(),
    )

    enum class KLDNSUpstreamTransport {
        System,
        UDP,
        DoT,
        DoQ,
        DoH,
        DoH3,
    }

    class KLDNSUpstreamHealth(
        var consecutiveFailures: Int = 0,
        var heldBackUntil: Float = 0f,
        var holdBack: Float = 0f,
    )

    /**
     * Defaults are evaluated in order at construction. admittedBytes sums the encoded sizes, so
     * queries of 40 and 52 bytes give 92. networkGeneration is captured at creation, not when the
     * request is later read.
     */
    class KLLocalDNSRequest(
        val domain: String,
        var dnsObjects: MutableList<KLDNSObject>,
        var time: Float,
        val randomNumber: Int,
        val recordType: KLDNSRecordType = KLDNSRecordType.Unknown,
        val completeBlock: ((List<KLDNSObject>, String?) -> Unit)? = null,
        var tryCnt: Int = 0,
        var lastRetryBucket: Int = 0,
        var requestCount: Int = 0,
        val dataBlock: (((List<ByteArray>) -> Unit))? = null,
        var heldIPs: List<String> = emptyList(),
        val answeredQuestionTypes: MutableSet<Int> = mutableSetOf(),
        val originalRequestDatas: List<ByteArray> = dnsObjects.map {
            /**
             * Each query is encoded once and its bytes copied, so later changes to the mutable
             * dnsObjects list or its objects do not alter the stored original request data.
             */
            it.toData().copyOf()
        },
        val admittedBytes: Int = originalRequestDatas.sumOf { it.size },
        val networkGeneration: Int = currentNetworkGeneration(),
        var admissionClaimed: Boolean = false,
        val role: KLDNSUpstreamRole = KLDNSUpstreamRole.Primary,
        @Volatile var scriptRun: ScriptExecutionResult? = null,
        var familyWaitStarted: Boolean = false,
        var refusedByLocalBudget: Boolean = false,
        var refusedOffline: Boolean = false,
        var joinKey: String? = null,
        val joinedBlocks: MutableList<((List<KLDNSObject>, String?) -> Unit)> = mutableListOf(),
    )

}
