/*
 * Describes one listed configuration; resolveName falls back from name to last path segment, then
 * full path.
 */
package remote.config

data class RemoteConfigurationDocument(
    val name: String,
    val info: String,
    val path: String,
    val removable: Boolean,
    val raw: Map<String, Any?>
) {
    fun resolveName(): String = name.ifBlank {
        path.substringAfterLast('/', path).ifBlank { path }
    }
}
