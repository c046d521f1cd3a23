/*
 * Helpers for evaluating jq expressions: one takes just the first output of an expression, the
 * other rejects array indices above a fixed limit.
 */
@file:JvmName("KLJQProgramKt")

package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import kotlin.jvm.internal.Ref
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.exception.JsonQueryException

internal fun firstValue(expression: Expression, scope: Scope, input: JsonNode): JsonNode? {
    val result = Ref.ObjectRef<JsonNode?>()
    val stop = KLJQStop()
    try {
        // Evaluation is aborted as soon as the first value is emitted
        expression.apply(scope, input) { value ->
            result.element = value
            throw stop
        }
    } catch (error: KLJQStop) {
        // Only the stop thrown by this call is swallowed, so a different KLJQStop, such as one
        // from a nested firstValue, keeps propagating. With no output, null is returned.
        if (error !== stop) {
            throw error
        }
    }
    return result.element
}

private const val MAXIMUM_INDEX = 16_777_216

/**
 * Non-numbers and negatives pass, and 16777216 passes while 16777217 throws.
 */
internal fun requireIndexInReach(value: JsonNode) {
    if (value.isNumber() && value.doubleValue() > MAXIMUM_INDEX) {
        throw JsonQueryException("Array index too large")
    }
}
