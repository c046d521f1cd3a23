/*
 * Pairs one captured operand with a selector, so a single Function1 class covers four callbacks;
 * invoke casts the operand and its argument to the chosen helper's types and returns its result.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import kotlin.jvm.functions.Function1;
import net.thisptr.jackson.jq.Expression;
import net.thisptr.jackson.jq.internal.tree.Tuple;
import regex.RegexMatch;

// Selects one of several one-argument callbacks by index.
public final class JQFunction1Dispatcher implements Function1 {
    public final int selector;
    public final Object operand;

    public JQFunction1Dispatcher(int selector, Object operand) {
        this.selector = selector;
        this.operand = operand;
    }

    @Override
    public Object invoke(Object arg) {
        // Casts are checked only here, so an operand of the wrong type for its selector throws
        // ClassCastException at call time. Selectors above 2 or below 0 reach rewriteMatchText.
        switch (selector) {
            case 0:
                return KLJQTree.pipeWithRest((List<Expression>) operand, (Expression) arg);
            case 1:
                return KLJQTree.tupleWithFirst((Tuple) operand, (Expression) arg);
            case 2:
                return KLJQRuntime.addToArray((com.fasterxml.jackson.databind.node.a_2) operand, (JsonNode) arg);
            case 3:
            default:
                return KLURLRewrite.rewriteMatchText((KLURLRewrite) operand, (RegexMatch) arg);
        }
    }
}
