/*
 * Mutable daemon settings and node list that KLDaemonProfile.build reads.
 */
package com.CalreZa.KLNEKit.Daemon

data class KLDaemonSettings(
    var socksPort: Int = 1080,
    var logLevel: String = "warning",
    var activeNodeId: String = "",
    var nodes: MutableList<KLDaemonNode> = mutableListOf()
) {
    /**
     * Falls back to the first enabled node only when no id matches; a matching disabled node is
     * still returned.
     */
    fun activeNode(): KLDaemonNode? = nodes.firstOrNull { it.id == activeNodeId }
        ?: nodes.firstOrNull { it.enabled }

    fun nodeNamed(name: String): KLDaemonNode? = nodes.firstOrNull { it.name == name }
}
