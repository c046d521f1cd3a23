/*
 * A selectable policy and its endpoint, with ping text for each.
 */
package remote.dashboard

data class RemotePolicyOption(
    val name: String,
    val endpointName: String,
    val ping: String,
    val selected: Boolean,
    val endpointPing: String,
) {
    fun hasDistinctEndpoint(): Boolean {
        // False when the endpoint name is blank or just repeats the policy name.
        return endpointName.isNotBlank() && endpointName != name
    }
}
