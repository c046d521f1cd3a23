/*
 * Wraps a jq binary operator so that selected operators compute their result here first and hand
 * over to the wrapped operator only when that attempt yields null. over picks a compute function
 * by the operator's image, and apply runs it, delegating to the original with the same mapper and
 * operands on null. Arithmetic works on the double values of two numbers, % truncates both sides
 * to longs, * also repeats text, and the comparisons turn the sign of KLJQValue.compare into a
 * boolean node.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.TextNode
import net.thisptr.jackson.jq.internal.operators.BinaryOperator

internal class KLJQOperator(
    private val original: BinaryOperator,
    private val compute: (JsonNode, JsonNode) -> JsonNode?,
) : BinaryOperator {
    companion object {
        /**
         * Returns null unless both sides are numbers, so string + string or array - array reaches
         * the original operator.
         */
        private fun arithmetic(lhs: JsonNode, rhs: JsonNode, op: (Double, Double) -> Double): JsonNode? {
            if (!lhs.isNumber() || !rhs.isNumber()) {
                return null
            }
            return KLJQValue.number(op(lhs.doubleValue(), rhs.doubleValue()))
        }

        private fun modulo(lhs: JsonNode, rhs: JsonNode): JsonNode? {
            if (!lhs.isNumber() || !rhs.isNumber()) {
                return null
            }
            val left = lhs.doubleValue()
            val right = rhs.doubleValue()
            if (left.isNaN() || right.isNaN()) {
                return KLJQValue.number(Double.NaN)
            }
            // Both operands are truncated toward zero: 7.9 % -3.2 uses 7 and -3 and gives 1.0,
            // with the sign following the left side.
            val divisor = right.toLong()
            if (divisor == 0L) {
                // A divisor that truncates to zero, such as 0.5, is left to the original operator.
                return null
            }
            // Any integer modulo -1 is 0, so that case returns 0.0 without dividing.
            return KLJQValue.number(if (divisor == -1L) 0.0 else (left.toLong() % divisor).toDouble())
        }

        /**
         * Accepts text and number in either order, and the count is truncated: "ab" * 2.7 gives
         * "abab", and a count of 0.5 gives an empty string.
         */
        private fun repeated(lhs: JsonNode, rhs: JsonNode): JsonNode? {
            val text: JsonNode
            val count: Double
            if (lhs.isTextual() && rhs.isNumber()) {
                text = lhs
                count = rhs.doubleValue()
            } else if (lhs.isNumber() && rhs.isTextual()) {
                text = rhs
                count = lhs.doubleValue()
            } else {
                return null
            }
            // Negative or NaN counts give a JSON null instead of falling back.
            if (count < 0 || count.isNaN()) {
                return NullNode.instance
            }
            return TextNode.valueOf(text.textValue().repeat(count.toInt()))
        }

        /**
         * The built function never returns null, so comparisons are never delegated.
         */
        private fun comparison(test: (Int) -> Boolean): (JsonNode, JsonNode) -> JsonNode? {
            return { lhs, rhs ->
                if (test(KLJQValue.compare(lhs, rhs))) {
                    BooleanNode.TRUE
                } else {
                    BooleanNode.FALSE
                }
            }
        }

        fun over(original: BinaryOperator): BinaryOperator {
            val compute: (JsonNode, JsonNode) -> JsonNode? = when (original.image()) {
                "+" -> { lhs, rhs -> arithmetic(lhs, rhs) { a, b -> a + b } }
                "-" -> { lhs, rhs -> arithmetic(lhs, rhs) { a, b -> a - b } }
                "*" -> { lhs, rhs ->
                    val value = arithmetic(lhs, rhs) { a, b -> a * b }
                    if (value != null) value else repeated(lhs, rhs)
                }
                // Division by zero is left to the original operator
                "/" -> { lhs, rhs ->
                    if (rhs.isNumber() && rhs.doubleValue() == 0.0) {
                        null
                    } else {
                        arithmetic(lhs, rhs) { a, b -> a / b }
                    }
                }
                "%" -> ::modulo
                "<" -> comparison { it < 0 }
                "<=" -> comparison { it <= 0 }
                "==" -> comparison { it == 0 }
                "!=" -> comparison { it != 0 }
                ">=" -> comparison { it >= 0 }
                ">" -> comparison { it > 0 }
                // An operator with no image, or with an image not listed here, is returned
                // unwrapped.
                null -> return original
                else -> return original
            }
            return KLJQOperator(original, compute)
        }
    }

    // A null result from compute falls back to the original jq operator
    override fun apply(mapper: ObjectMapper, lhs: JsonNode, rhs: JsonNode): JsonNode =
        compute(lhs, rhs)
            ?: original.apply(mapper, lhs, rhs)

    override fun image(): String = original.image()
}
