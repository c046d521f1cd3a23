/*
 * The outcome of one suspend check: whether it is active, and the selector to apply.
 */
package app.vpn2

data class SsidSuspendVerdict(
        val active: Boolean,
        val selector: String?,
)
