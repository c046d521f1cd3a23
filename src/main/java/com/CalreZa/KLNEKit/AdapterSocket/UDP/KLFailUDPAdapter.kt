package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * A UDP relay for proxy policies that carry no UDP. Every datagram written to it is dropped;
 * tagged datagrams are reported as not sent.
 *
 * Each write may log a warning, at most one per [WARNING_INTERVAL_SECONDS] for each
 * policy type and adapter name, so a steady UDP flow is visible without flooding the log.
 */
class KLFailUDPAdapter(
    private val policyType: String,
    val reason: String? = null
) : KLBaseUDPAdapter() {

    companion object {
        const val HELD_OFF = "its UDP relay is held off after a failure"
        private const val WARNING_INTERVAL_SECONDS = 5.0
    }

    /**
     * Ready at once, since there is no connection to wait for; every write is dropped right away.
     */
    init {
        isReady = true
    }

    override fun internalWrite(data: ByteArray, fromHost: String, fromPort: Int, toHost: String, toPort: Int, tag: Int) {
        // The key joins policy type and adapter name, so each pair is throttled on its own.
        if (KLLogManager.shouldLogWarningForKey("udp-no-relay|$policyType|$name", WARNING_INTERVAL_SECONDS)) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask) {
                KLLogManager.logFromCaller(
                    { "UDP via $name: ${reason ?: "policy type $policyType carries no UDP"}; datagrams are dropped" },
                    level)
            }
        }
        // Only positive tags are reported; zero or below means the caller wants no report.
        if (tag > 0) delegate.didNotSendUDPTag(tag)
    }
}
