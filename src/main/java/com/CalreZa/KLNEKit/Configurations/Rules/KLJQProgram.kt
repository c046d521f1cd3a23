/*
 * Compiles jq text as jq 1.7 into a checked expression bound to its own scope and runs it on
 * inputs. compile gives each program a child of the root scope, where lifted literals are stored.
 * run evaluates in a further child of that scope on every call. define evaluates definitions
 * straight in the given scope, and rankOperators rewrites the precedence of and, or and // in the
 * shared operator enum.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.NullNode
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.Output
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.Versions
import net.thisptr.jackson.jq.internal.javacc.ExpressionParser
import net.thisptr.jackson.jq.internal.tree.binaryop.BinaryOperatorExpression

class KLJQProgram private constructor(
    private val expression: Expression,
    private val scope: Scope,
) {
    companion object {
        private val PRECEDENCE = mapOf("and" to 4, "or" to 5, "//" to 7)

        fun compile(program: String, root: Scope): KLJQProgram {
            val scope = Scope.newChildScope(root)
            // Values lifted out of the program text are bound in the program scope
            val compiled = ExpressionParser.compile(
                KLJQLiterals.lift(program) { name, value -> scope.setValue(name, value) },
                Versions.JQ_1_7,
            )
            val expression = KLJQTree(scope).checked(compiled)
            return KLJQProgram(expression, scope)
        }

        fun define(definitions: String, scope: Scope) {
            // Unlike compile, the definitions text is parsed without literal lifting and no child
            // scope is created, so what it defines stays in the passed scope.
            val expression = KLJQTree(scope).checked(ExpressionParser.compile(definitions, Versions.JQ_1_7))
            // Evaluated only for its effect on the scope; outputs are discarded
            expression.apply(scope, NullNode.instance, Output { })
        }

        // Overrides the precedence of these jq operators through reflection
        @Throws(IllegalAccessException::class, NoSuchFieldException::class)
        fun rankOperators() {
            val field = BinaryOperatorExpression.Operator::class.java
                .getField("precedence")
            field.isAccessible = true
            for ((image, rank) in PRECEDENCE) {
                // The new ranks are written onto the enum constants themselves, so they hold for
                // the whole JVM.
                field.setInt(BinaryOperatorExpression.Operator.fromImage(image), rank)
            }
        }
    }

    fun run(input: JsonNode, output: Output) {
        expression.apply(Scope.newChildScope(scope), input, output)
    }
}
