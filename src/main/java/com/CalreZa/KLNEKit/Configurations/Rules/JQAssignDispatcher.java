/*
 * Holds two captured objects and a selector, so one Function1 class can serve four callbacks.
 * invoke casts the captured objects and its argument to the types the chosen helper expects, then
 * returns that helper's result. The fields are final, so each instance stays bound to one
 * callback.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import kotlin.jvm.functions.Function1;
import net.thisptr.jackson.jq.Expression;
import net.thisptr.jackson.jq.internal.tree.AssignPipeComponent;
import net.thisptr.jackson.jq.internal.tree.binaryop.BinaryOperatorExpression;

// Selects one of several one-argument callbacks with two captured values by index.
public final class JQAssignDispatcher implements Function1 {
    public final int selector;
    /**
     * The runtime types of first and second must match the case the selector picks, for example an
     * AssignPipeComponent and a List for 0. A mismatch throws ClassCastException only when invoke
     * runs, not at construction.
     */
    public final Object first;
    public final Object second;

    public JQAssignDispatcher(Object first, int selector, Object second) {
        this.selector = selector;
        this.first = first;
        this.second = second;
    }

    @Override
    public Object invoke(Object arg) {
        // Selectors outside 0 to 2 all go to formatRowCell.
        switch (selector) {
            case 0:
                return KLJQTree.assignPipeWithRest((AssignPipeComponent) first, (List<Expression>) second, (Expression) arg);
            case 1:
                return KLJQTree.visitEach((KLJQTree) first, (KLJQTree.Names) second, arg);
            case 2:
                return KLJQTree.withLhs((BinaryOperatorExpression) first, (KLJQTree) second, (Expression) arg);
            case 3:
            default:
                return KLJQRuntime.formatRowCell((Function1) first, (String) second, (JsonNode) arg);
        }
    }
}
