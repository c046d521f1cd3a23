/*
 * Pairs a server base URL with a document path there.
 */
package remote.config

data class ManagedRemoteSource(
    val baseUrl: String,
    val path: String
)
