package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.KLRejectAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLBaseUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLFailUDPAdapter
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import java.util.Locale

/**
 * The REJECT family: REJECT, REJECT-DROP, REJECT-NO-DROP, REJECT-TINYGIF (and REJECT-IMG),
 * REJECT-DICT, REJECT-ARRAY, REJECT-200 and REJECT-VIDEO. Each builds a [KLRejectAdapterSocket] in
 * its [rejectMode]; none carries UDP.
 *
 * A host rejected over and over under REJECT or REJECT-TINYGIF is escalated to DROP: more than
 * [ESCALATION_THRESHOLD] rejections within [ESCALATION_WINDOW_SECONDS] make the later ones hold
 * the connection silently instead of answering, until the window ends.
 */
open class KLRejectFamilyAdapterFactory(val rejectMode: KLRejectMode, name: String) : KLAdapterFactory() {
    init {
        this.name = name
    }

    override val supportsUnderlyingProxy: Boolean get() = false

    override val protocolUDPAvailable: Boolean get() = false

    override fun getAdapterSocket(): KLAdapterSocket =
        KLRejectAdapterSocket(REJECT_DELAY_SECONDS, rejectMode).apply { name = this@KLRejectFamilyAdapterFactory.name }

    override fun getUDPAdapter(): KLBaseUDPAdapter = KLFailUDPAdapter(name)

    /** No server to reach: no ping, no refresher. */
    override fun afterInit() {}

    private class Window(var start: Float, var count: Int)

    companion object {
        /** Seconds a rejected connection is held before it closes. */
        private const val REJECT_DELAY_SECONDS = 0f
        private const val ESCALATION_THRESHOLD = 10
        private const val ESCALATION_WINDOW_SECONDS = 30f
        private const val MAX_TRACKED_HOSTS = 4096

        private val MODES: Map<String, KLRejectMode> = mapOf(
            "REJECT" to KLRejectMode.Reject,
            "REJECT-DROP" to KLRejectMode.Drop,
            "REJECT-NO-DROP" to KLRejectMode.NoDrop,
            "REJECT-TINYGIF" to KLRejectMode.TinyGIF,
            "REJECT-IMG" to KLRejectMode.TinyGIF,
            "REJECT-DICT" to KLRejectMode.Dict,
            "REJECT-ARRAY" to KLRejectMode.Array,
            "REJECT-200" to KLRejectMode.Empty200,
            "REJECT-VIDEO" to KLRejectMode.Video,
        )

        private val factories = HashMap<String, KLRejectFamilyAdapterFactory>()
        private val windows = HashMap<String, Window>()

        // 1x1 GIF89a (43 bytes).
        private val TINY_GIF = byteArrayOf(
            71, 73, 70, 56, 57, 97, 1, 0, 1, 0, 128.toByte(), 0, 0, 255.toByte(), 255.toByte(), 255.toByte(),
            0, 0, 0, 33, 249.toByte(), 4, 0, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0,
            2, 2, 68, 1, 0, 59,
        )

        fun isRejectPolicyName(name: String?): Boolean = name != null && MODES.containsKey(name.trim().uppercase(Locale.ROOT))

        /** One shared factory per name; REJECT is [KLRejectAdapterFactory]. Null outside the family. */
        fun forPolicyName(name: String?): KLRejectFamilyAdapterFactory? {
            val canonical = name?.trim()?.uppercase(Locale.ROOT) ?: return null
            val mode = MODES[canonical] ?: return null
            if (canonical == "REJECT") return KLRejectAdapterFactory.INSTANCE
            return synchronized(factories) {
                factories.getOrPut(canonical) { KLRejectFamilyAdapterFactory(mode, canonical) }
            }
        }

        /**
         * Counts one rejection of [host]; true when the host is now rejected often enough to be
         * dropped instead.
         */
        fun recordRejectionAndCheckEscalation(host: String?): Boolean {
            val key = host?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return false
            val now = KLTimerManager.getTime()
            synchronized(windows) {
                if (windows.size >= MAX_TRACKED_HOSTS) {
                    windows.entries.removeIf { isEscalationExpired(now, it) }
                }
                val window = windows[key]
                if (window == null || now - window.start > ESCALATION_WINDOW_SECONDS) {
                    windows[key] = Window(now, 1)
                    return false
                }
                window.count++
                return window.count > ESCALATION_THRESHOLD
            }
        }

        /** True for a tracked host whose window ended before [now]. */
        fun isEscalationExpired(now: Float, entry: Map.Entry<*, *>): Boolean {
            val window = entry.value as? Window ?: return true
            return now - window.start > ESCALATION_WINDOW_SECONDS
        }

        /** The HTTP answer a synthetic mode gives a plain HTTP request; null for the others. */
        fun syntheticHTTPResponse(mode: KLRejectMode): ByteArray? = when (mode) {
            KLRejectMode.TinyGIF ->
                "HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: ${TINY_GIF.size}\r\n\r\n".toByteArray() + TINY_GIF
            KLRejectMode.Dict ->
                "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: 2\r\n\r\n{}".toByteArray()
            KLRejectMode.Array ->
                "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: 2\r\n\r\n[]".toByteArray()
            KLRejectMode.Empty200 -> "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray()
            KLRejectMode.Video -> "HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 0\r\n\r\n".toByteArray()
            else -> null
        }
    }
}
