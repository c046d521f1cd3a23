package app.proxy.editor

/**
 * A policy group as the group form (ProxyGroupEditor) submits it: every field of every group type,
 * the numeric ones null when their text is not a whole number.
 */
data class ProxyGroup(
    val enable: Boolean,
    val name: String,
    val type: String,
    val defaultPolicy: String,
    val cellularPolicy: String,
    val ssidRules: List<Pair<String, String>>,
    val includedPolicies: List<String>,
    val hidden: Boolean,
    val interruptExisting: Boolean,
    val defaultIndex: String,
    val underlyingProxy: String,
    val filter: String,
    val excludeFilter: String,
    val testUrl: String,
    val testInterval: Int?,
    val timeout: Int?,
    val tolerance: Int?,
    val strategy: String,
    val lazy: Boolean,
    val maxFailedTimes: Int?,
    val expectedStatus: String,
    val idleTimeout: Int?,
)
