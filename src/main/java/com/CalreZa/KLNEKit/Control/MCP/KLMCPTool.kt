package com.CalreZa.KLNEKit.Control.MCP

// One MCP tool: its metadata (what its listing reports, plus input and optional output schemas)
// and the handler that runs it.
class KLMCPTool {
    val name: String
    val title: String
    val summary: String
    /**
     * Defaults to `summary`, so a tool lists the same description in both modes unless given its
     * own.
     */
    val persistedSummary: String
    val inputSchema: Map<String, Any?>
    val outputSchema: Map<String, Any?>?
    val kind: KLMCPToolKind
    val handler: (Map<String, Any?>) -> KLMCPToolResult

    constructor(
        name: String,
        title: String,
        summary: String,
        persistedSummary: String = summary,
        inputSchema: Map<String, Any?>,
        outputSchema: Map<String, Any?>? = null,
        kind: KLMCPToolKind = KLMCPToolKind.ReadOnly,
        handler: (Map<String, Any?>) -> KLMCPToolResult
    ) {
        this.name = name
        this.title = title
        this.summary = summary
        this.persistedSummary = persistedSummary
        this.inputSchema = inputSchema
        this.outputSchema = outputSchema
        this.kind = kind
        this.handler = handler
    }

    // This tool's listing entry. `persisted` selects `persistedSummary` as the description
    // when it is non-empty.
    fun listing(persisted: Boolean): Map<String, Any?> {
        // An empty `persistedSummary` falls back to `summary` even when `persisted` is true.
        val description = if (persistedSummary.isNotEmpty() && persisted) {
            persistedSummary
        } else {
            summary
        }
        // Kept mutable so `outputSchema` can be added afterwards.
        val entry = mutableMapOf<String, Any?>(
            Pair("name", name),
            Pair("title", title),
            Pair("description", description),
            Pair("inputSchema", inputSchema),
            Pair("annotations", kind.annotations)
        )
        // When there is no output schema the key is left out entirely rather than set to null.
        outputSchema?.let { schema ->
            entry["outputSchema"] = schema
        }
        return entry
    }
}
