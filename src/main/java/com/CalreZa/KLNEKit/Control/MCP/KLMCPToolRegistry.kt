package com.CalreZa.KLNEKit.Control.MCP

// Thread-safe ordered store of MCP tools.
class KLMCPToolRegistry() {
    private val lock = Any()
    /**
     * Insertion-ordered. Re-registering an existing name replaces the tool but keeps its original
     * position.
     */
    private val tools = LinkedHashMap<String, KLMCPTool>()

    // All registered tools, in registration order.
    fun all(): List<KLMCPTool> = synchronized(lock) { tools.values.toList() }

    // Install `tool`, replacing any earlier tool with the same name. A tool with an empty name is
    // ignored.
    fun register(tool: KLMCPTool) {
        // Checked before taking the lock. Such a tool is dropped without any error.
        if (tool.name.isEmpty()) return
        synchronized(lock) {
            tools[tool.name] = tool
        }
    }

    // The registered tool named `name`.
    fun toolNamed(name: String): KLMCPTool? = synchronized(lock) {
        tools[name]
    }

    // Run the tool named `name` with the argument object `arguments`. An unknown name or a failing
    // handler becomes a `KLMCPToolResult` error rather than escaping.
    fun call(name: String, arguments: Map<String, Any?>): KLMCPToolResult {
        val tool = toolNamed(name) ?: return KLMCPToolResult.error("no tool named \"$name\"")
        // The handler runs outside the lock, so a slow tool never blocks other registry calls.
        return try {
            tool.handler(arguments)
        } catch (e: Exception) {
            val message = e.message ?: (e::class.simpleName ?: "the tool failed")
            KLMCPToolResult.error(message)
        }
    }
}
