/*
 * Holds one connection's display-ready fields, built by toConnection, along with raw byte and
 * speed counts and the source map, and checks itself against a search keyword.
 */
package app.dashboard

data class RuntimeConnection(
    val id: Long,
    val protocol: String,
    val source: String,
    val destination: String,
    val ipVersion: String = "--",
    val processName: String?,
    val status: String,
    val policyName: String,
    val ruleInfo: String,
    val traffic: String,
    val timing: String,
    val error: String,
    val receivedBytes: Long,
    val sentBytes: Long,
    val receivedSpeed: Long,
    val sentSpeed: Long,
    val closed: Boolean,
    val raw: Map<String, Any?>,
) {
    /**
     * A blank keyword matches everything; otherwise a case-insensitive substring in any listed
     * field matches, and traffic, timing and error are not searched.
     */
    fun match(keyword: String): Boolean =
        keyword.isBlank() || listOf(
            id.toString(), protocol, source, destination,
            "--", processName.orEmpty(), status, policyName, ruleInfo,
        ).any { it.contains(keyword, ignoreCase = true) }
}
