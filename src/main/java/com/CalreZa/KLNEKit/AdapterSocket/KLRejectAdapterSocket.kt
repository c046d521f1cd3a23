/*
 * Ends a client connection under a reject mode without ever opening an upstream socket. openSocket
 * records the rejection with the factory, which can switch this instance to Drop, and then reports
 * the connection as established. startAdapter either holds the connection silently (Drop), or asks
 * for client data and starts a timer that later calls disconnect. In synthetic modes, write
 * answers the first HTTP/1 request itself, and disconnect sends a reject response for HTTP
 * sessions. The responded flag makes these paths deliver at most one answer.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectFamilyAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLRejectMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLHTTPAnswer
import com.CalreZa.KLNEKit.RawSocket.KLSocketStatus
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min

class KLRejectAdapterSocket(
    private val delay: Float,
    val rejectMode: KLRejectMode = KLRejectMode.Reject
) : KLAdapterSocket() {

    /**
     * Set only in openSocket, from the factory's per-host check. Once true, effectiveMode reports
     * Drop whatever rejectMode is.
     */
    @Volatile
    var escalatedToDrop: Boolean = false
        private set

    private val effectiveMode: KLRejectMode
        get() = if (escalatedToDrop) KLRejectMode.Drop else rejectMode

    /**
     * Set just before a response is handed to the delegate. write and writeRejectResponseIfHTTP
     * check it so a second answer is never produced.
     */
    @Volatile
    private var responded = false

    override fun openSocket(session: KLConnectSession) {
        this.session = session
        status = KLSocketStatus.Connecting
        // Only Reject and TinyGIF count toward escalation, so other modes leave escalatedToDrop
        // false.
        if (rejectMode == KLRejectMode.Reject || rejectMode == KLRejectMode.TinyGIF) {
            escalatedToDrop = KLRejectFamilyAdapterFactory.recordRejectionAndCheckEscalation(session.host)
        }
        // No upstream socket is opened; report the connection as established right away
        KLBackgroundQueue.dispatch {
            delegate?.didConnect(this)
        }
    }

    override fun startAdapter() {
        chosen = true
        val mode = effectiveMode
        if (mode == KLRejectMode.Drop) {
            // Drop mode keeps the connection open without ever answering
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({ "REJECT-DROP holding ${session?.host}:${session?.port}" }, level)
            }
            // No timer is scheduled here, so a dropped connection is never closed by this adapter.
            return
        }
        // Requesting client data lets write see the request. The dispatched block re-checks
        // cancellation and responded because either may have changed before it runs.
        if (mode.isSynthetic) {
            KLBackgroundQueue.dispatch {
                if (!isCancelled() && !responded) {
                    delegate?.didBecomeReadyToForward(this)
                }
            }
        }
        // The timer takes milliseconds: a synthetic wait of 3.0 gives 3000, and a delay of 0.5
        // gives 500.
        val wait = if (mode.isSynthetic) SYNTHETIC_RESPONSE_WAIT else delay
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // The timer serves this one task, so its thread ends here.
                timer.cancel()
                disconnect()
            }
        }, (wait * 1000).toLong())
    }

    override fun disconnect() {
        if (isCancelled()) return
        // Drop closes the connection and notifies the delegate but writes no reject response.
        if (effectiveMode != KLRejectMode.Drop) writeRejectResponseIfHTTP()
        status = KLSocketStatus.Closed
        delegate?.didDisconnect(this)
    }

    override fun write(data: ByteArray, tag: Int?) {
        // After a synthetic answer has been sent, further client data is ignored.
        if (isCancelled() || responded) return
        if (data.isEmpty()) return
        val mode = effectiveMode
        // Non-synthetic modes discard client data and wait for the timer to call disconnect.
        if (!mode.isSynthetic) return
        if (!looksLikeHTTPRequest(data)) {
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "${name} payload for ${session?.host}:${session?.port} is not an HTTP/1 request; closing"
                }, level)
            }
            disconnect()
            return
        }
        // If the factory has no body for this mode, the else branch falls back to disconnect and
        // its reject response.
        val response = KLRejectFamilyAdapterFactory.syntheticHTTPResponse(mode)
            ?.let { KLHTTPAnswer.forRequest(it, requestMethod(data)) }
        if (response != null) {
            // Set before delivery so that a later timer-driven disconnect does not append the
            // reject response.
            responded = true
            val level = KLLogLevel.Developer
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller({
                    "${name} answering ${session?.host}:${session?.port} with a synthetic ${response.count()}-byte response"
                }, level)
            }
            delegate?.didRead(response, this)
            status = KLSocketStatus.Closed
            delegate?.didDisconnect(this)
        } else {
            disconnect()
        }
    }

    private fun writeRejectResponseIfHTTP() {
        // Only sessions that arrived as HTTP proxy requests get a textual reject answer.
        if (!fromHTTP || responded) return
        responded = true
        val method = session?.httpHeader?.method
        // The error page names the host, or "unknown", and the applied rule. Otherwise a bare
        // forbidden header is sent.
        if (KLRunManager.showErrorPageForReject && session != null) {
            val host = session?.host ?: "unknown"
            val rule = session?.applyRule?.toString() ?: "reject rule"
            val errorPage = KLNetworkUtils.httpErrorPage(
                "The request was rejected by rule",
                "The requested URL could not be retrieved:<br><br>" +
                        "<b>$host</b><br><br>Reject rule applied:<br><br>" +
                        "<b>$rule</b>"
            )
            delegate?.didRead(KLHTTPAnswer.forRequest(errorPage, method), this)
        } else {
            delegate?.didRead(
                KLHTTPAnswer.forRequest(KLNetworkUtils.HTTPHeaderConnectForbidden, method),
                this
            )
        }
    }

    companion object {
        private const val SYNTHETIC_RESPONSE_WAIT = 3.0f

        // Expects a 3-10 letter uppercase method token followed by a space and an HTTP/1.x request line
        internal fun looksLikeHTTPRequest(data: ByteArray): Boolean {
            // "GET / HTTP/1.1\r\n" is exactly 16 bytes, the shortest request accepted here.
            if (data.size < 16) return false
            val window = min(data.size, 512)
            var firstSpace = -1
            // Every byte before the first space must be A–Z. "GET /" sets firstSpace to 3. A
            // lowercase byte fails at once, and no space in the window leaves -1.
            for (i in 0 until window) {
                val b = data[i].toInt() and 0xFF
                if (b == 0x20) {
                    firstSpace = i
                    break
                }
                if (b !in 0x41..0x5A) return false
            }
            // The search covers only the first 512 bytes, so an HTTP/2 preface ("PRI * HTTP/2.0")
            // is rejected.
            return firstSpace in 3..10 &&
                    String(data, 0, window, Charsets.UTF_8).contains(" HTTP/1.")
        }

        /**
         * Only the first 16 bytes are decoded. If they hold no space, substringBefore returns the
         * whole decoded string.
         */
        internal fun requestMethod(data: ByteArray): String {
            val line = String(data, 0, min(data.size, 16), Charsets.UTF_8)
            return line.substringBefore(' ')
        }
    }
}
