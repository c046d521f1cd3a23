package app.convert

/**
 * The outcome of an import: the configuration text together with any
 * warnings and unsupported fields reported for it.
 *
 * @property singleShareLink true when the content was a single share link.
 * @property suggestedName for a single share link only, a file name derived from the share
 * link name; null otherwise.
 * @property wireGuard the node and routed networks, present only for a WireGuard import.
 */
data class Result(
    val content: String,
    val warnings: List<String>,
    val unsupportedFields: List<String>,
    val converted: Boolean,
    val shareLinkCount: Int = 0,
    val singleShareLink: Boolean = false,
    val suggestedName: String? = null,
    val wireGuard: WireGuardImport? = null,
)
