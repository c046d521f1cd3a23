package remote.dashboard

data class RemoteDashboardSnapshot(
    val status: Map<String, Any?>,
    val policies: Map<String, Any?>,
    val dnsRecordCount: Int,
    val currentRecordCount: Int,
    val closedRecordCount: Int,
    val traffic: Map<String, Any?>,
) {

    fun getControllerAddress(): String {
        // Empty when controller is absent or is not a map.
        return (status["controller"] as? Map<*, *>)?.get("address")?.toString() ?: ""
    }

    fun getOutboundModeLabel(): String {
        // The status value wins over policies; a mode sent by name ("rule", "direct", "proxy") is
        // that name, and a missing mode gives an empty label.
        val mode = status["outbound_mode"] ?: policies["outbound_mode"]
        if (mode is String) return mode.replaceFirstChar { it.uppercase() }
        return when ((mode as? Number)?.toInt()) {
            0 -> "Rule"
            1 -> "Direct"
            2 -> "Proxy"
            else -> ""
        }
    }
}
