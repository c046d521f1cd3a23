package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.Output
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.exception.JsonQueryTypeException
import net.thisptr.jackson.jq.path.Path

/**
 * Unary minus. Negates each number the operand produces and rejects any other
 * value; the results carry no path.
 */
internal class KLJQNegation(private val value: Expression) : Expression {
    override fun apply(scope: Scope, input: JsonNode, path: Path?, output: PathOutput, ignoreRewrite: Boolean) =
        value.apply(scope, input, Output { negated ->
            if (!negated.isNumber) throw JsonQueryTypeException("%s cannot be negated", negated)
            // The result is always a double, so -(3) emits -3.0. It carries no path because it is
            // not a location in the input.
            output.emit(KLJQValue.number(-negated.doubleValue()), null)
        })

    override fun toString() = "-($value)"
}
