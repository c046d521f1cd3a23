package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.DoubleNode
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.path.Path
import kotlin.math.floor

/**
 * A bracketed index. Every value the wrapped index expression produces is
 * passed on with its path; a finite double is floored first.
 */
internal class KLJQIndex(private val index: Expression) : Expression {
    override fun apply(scope: Scope, input: JsonNode, path: Path?, output: PathOutput,
                       ignoreRewrite: Boolean) =
        index.apply(scope, input, path, PathOutput { value, valuePath ->
            val number = (value as? DoubleNode)?.doubleValue()
            // Only finite doubles are floored, so 1.7 becomes 1 and -1.5 becomes -2. NaN,
            // infinities and non-double values pass through unchanged.
            output.emit(
                if (number != null && !number.isNaN() && !number.isInfinite()) KLJQValue.number(floor(number)) else value,
                valuePath
            )
        }, ignoreRewrite)

    override fun toString() = "$index"
}
