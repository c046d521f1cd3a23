/*
 * Holds Tailscale runtime values: state, readiness, exit node, DERP round-trip milliseconds and
 * node counts.
 */
package app.chute.core

internal data class TailscaleRuntimeStatus(
    val state: String,
    val isReady: Boolean,
    val exitNode: String,
    val homeDERPRTTMillis: Double,
    val onlineCount: Int,
    val totalCount: Int,
    val nodes: List<Any>
)
