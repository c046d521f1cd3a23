/*
 * One choice in a policy group; displayName shows "name → endpoint" only when endpointName is
 * non-blank and differs from name.
 */
package app.chute.core

data class ChutePolicyOption(
    val name: String,
    val endpointName: String,
    val ping: Float?,
    val selected: Boolean,
    val endpointPing: Float?,
) {
    val hasDistinctEndpoint: Boolean
        get() = endpointName.isNotBlank() && endpointName != name

    val displayName: String
        get() = if (hasDistinctEndpoint) "$name → $endpointName" else name
}
