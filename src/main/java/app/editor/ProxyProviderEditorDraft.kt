/*
 * Holds a proxy provider's editable fields as strings. The secondary constructor fills a new entry
 * with fixed defaults, so callers need only a name.
 */
package app.editor

/**
 * proxy-provider 编辑草稿模型
 */
data class ProxyProviderEditorDraft(
    val name: String,
    val type: String,
    val url: String,
    val path: String,
    val interval: String,
    val format: String,
    val filter: String,
    val excludeFilter: String,
    val underlyingProxy: String,
    val downloadPolicy: String
) {
    /**
     * Only name can be passed. The interval defaults to "86400", while url, path, filters and
     * policy start empty.
     */
    constructor(name: String = "") : this(
        name = name,
        type = "http",
        url = "",
        path = "",
        interval = "86400",
        format = "mihomo-yaml",
        filter = "",
        excludeFilter = "",
        underlyingProxy = "",
        downloadPolicy = ""
    )
}
