/*
 * Wraps an expression so that each value it emits is passed on unchanged with its path, after a
 * check: when the value is an array, each element goes through requireIndexInReach, which throws
 * on numbers above the index limit.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.path.Path

internal class KLJQPathArgument(private val argument: Expression) : Expression {
    override fun apply(scope: Scope, input: JsonNode, path: Path?, output: PathOutput, enablePaths: Boolean) {
        argument.apply(scope, input, path, PathOutput { value, valuePath ->
            // Array elements used as indices must stay within the allowed range
            if (value.isArray()) {
                for (item in value) {
                    requireIndexInReach(item)
                }
            }
            output.emit(value, valuePath)
        }, enablePaths)
    }

    override fun toString(): String = argument.toString()
}
