/*
 * Describes a policy option; hasDistinctEndpoint holds only when endpointName is non-blank and
 * differs from name.
 */
package app.remote

internal data class RemotePolicyOption(
    val name: String,
    val endpointName: String,
    val ping: String,
    val selected: Boolean,
    val endpointPing: String,
) {
    val hasDistinctEndpoint: Boolean
        get() = endpointName.isNotBlank() && endpointName != name
}
