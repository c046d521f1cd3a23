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
        // The status value wins over policies; a missing or non-numeric mode gives an empty label.
        val rawMode = ((status["outbound_mode"] ?: policies["outbound_mode"]) as? Number)?.toInt()
        return when (rawMode) {
            0 -> "Rule"
            1 -> "Direct"
            2 -> "Proxy"
            else -> ""
        }
    }
}
