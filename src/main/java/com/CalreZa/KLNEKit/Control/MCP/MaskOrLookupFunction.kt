package com.CalreZa.KLNEKit.Control.MCP

import lines.LineKeys

// Mode 0 masks the given entry against `table`; any other mode looks up the line's key in `table`.
class MaskOrLookupFunction(@JvmField val mode: Int, @JvmField val table: Map<String, Any?>) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (mode) {
            // Throws `ClassCastException` when `p1` is not a `String`, in either mode.
            0 -> KLMCPSecretMasker.formatServerEntry(p1 as String, table)
            else -> {
                val line = p1 as String
                // A missing key gives null.
                table[LineKeys.keyOf(line)] as String?
            }
        }
    }
}
