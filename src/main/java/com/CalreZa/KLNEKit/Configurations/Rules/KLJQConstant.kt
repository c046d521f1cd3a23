/*
 * Wraps a fixed JsonNode as a jackson-jq Expression that ignores its input and scope and emits the
 * value once with no path; toString renders it through KLJQValue.dump.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.path.Path

internal class KLJQConstant(private val value: JsonNode) : Expression {
    override fun apply(
        scope: Scope,
        input: JsonNode,
        path: Path?,
        output: PathOutput,
        requirePath: Boolean
    ) {
        output.emit(value, null)
    }

    override fun toString(): String {
        return KLJQValue.dump(value)
    }
}
