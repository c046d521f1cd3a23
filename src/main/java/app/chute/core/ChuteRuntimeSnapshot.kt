/*
 * Immutable view of the core's state, traffic, selected policy, outbound mode and feature
 * switches; with all defaults it describes a stopped core in rule mode, optimistic DNS on and no
 * error.
 */
package app.chute.core

data class ChuteRuntimeSnapshot(
    val state: ChuteState = ChuteState.STOPPED,
    val traffic: TrafficState = TrafficState(),
    val selectedPolicy: String = "",
    val selectedPolicyName: String = "--",
    val outboundMode: OutboundMode = OutboundMode.RULE,
    val policyTraffic: List<ChutePolicyTrafficState> = emptyList(),
    val httpServerEnabled: Boolean = false,
    val socksServerEnabled: Boolean = false,
    val dumpEnabled: Boolean = false,
    val mitmEnabled: Boolean = false,
    val sniffingEnabled: Boolean = false,
    val optimisticDNS: Boolean = true,
    val externalAccessEnabled: Boolean = false,
    val externalAccessAddress: String = "",
    val error: String? = null,
)
