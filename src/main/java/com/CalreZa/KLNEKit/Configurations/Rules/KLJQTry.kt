/*
 * Implements jq's `try body catch handler`. The body's results go to the output through a wrapper
 * that tags any error thrown by later consumers as Downstream. As a result, only errors raised
 * inside the body reach the handler. A Downstream created by this call is unwrapped and rethrown.
 * One from another try is passed along unchanged.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import kotlin.jvm.internal.Ref
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.exception.JsonQueryBreakException
import net.thisptr.jackson.jq.exception.JsonQueryException
import net.thisptr.jackson.jq.path.Path

/**
 * try ... catch ...
 */
internal class KLJQTry(private val body: Expression, private val handler: Expression?) : Expression {
    // Wraps errors thrown downstream of the try body so they are not handled by this try
    class Downstream(val error: JsonQueryException) : RuntimeException(null, null, false, false)

    override fun apply(scope: Scope, input: JsonNode, path: Path?, output: PathOutput, createPath: Boolean) {
        /**
         * Holds the exact Downstream this call threw, so the identity check below can tell it
         * apart from one made by a nested or enclosing try.
         */
        val caught = Ref.ObjectRef<Downstream>()
        try {
            body.apply(scope, input, path, PathOutput { value, p ->
                try {
                    output.emit(value, p)
                } catch (e: JsonQueryException) {
                    val d = Downstream(e)
                    caught.element = d
                    throw d
                }
            }, createPath)
        } catch (d: Downstream) {
            if (d === caught.element) {
                throw d.error
            } else {
                throw d
            }
        } catch (e: JsonQueryBreakException) {
            // Break signals are rethrown and never handed to the handler.
            throw e
        } catch (e: JsonQueryException) {
            // With no handler the error is swallowed and the try emits nothing; otherwise the
            // handler runs on the error message with a null path.
            handler?.apply(scope, e.messageAsJsonNode, null, output, createPath)
        }
    }

    override fun toString(): String {
        return if (handler == null) {
            "(try ($body))"
        } else {
            "(try ($body) catch ($handler))"
        }
    }
}
