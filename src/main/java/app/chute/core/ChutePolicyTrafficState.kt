/*
 * Transmit and receive byte totals and current speeds for one policy.
 */
package app.chute.core

data class ChutePolicyTrafficState(
    val policyName: String,
    val txTotal: Long,
    val rxTotal: Long,
    val txSpeed: Long,
    val rxSpeed: Long,
)
