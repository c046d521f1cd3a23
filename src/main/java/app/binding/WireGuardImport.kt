/*
 * Holds a node name and optional routed networks for WireGuard import.
 */
package app.binding

data class WireGuardImport(
    val nodeName: String,
    val routedNetworks: List<String>?,
)
