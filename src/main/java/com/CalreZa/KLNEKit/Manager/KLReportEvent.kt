package com.CalreZa.KLNEKit.Manager

/**
 * A single report event.
 */
data class KLReportEvent(
    val type: KLReportEventType,
    val scenarioKey: String,
    val userInfo: Map<String, Any?> = emptyMap(),
    var startTime: Double = 0.0,
    var endTime: Double = 0.0,
)
