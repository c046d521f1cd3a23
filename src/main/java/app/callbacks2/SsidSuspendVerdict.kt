/*
 * Holds an active flag together with an optional selector string.
 */
package app.callbacks2

data class SsidSuspendVerdict(
    val active: Boolean,
    val selector: String?
)
