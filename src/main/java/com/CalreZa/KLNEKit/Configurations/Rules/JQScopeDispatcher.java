/*
 * Captures a jq Scope with a selector, so one Function2 class serves two scope-bound callbacks;
 * invoke passes the stored scope first, followed by both arguments cast per case.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import kotlin.jvm.functions.Function2;
import net.thisptr.jackson.jq.Expression;
import net.thisptr.jackson.jq.Scope;

// Selects one of several scope-bound callbacks by index.
public final class JQScopeDispatcher implements Function2 {
    public final int selector;
    public final Scope scope;

    public JQScopeDispatcher(Scope scope, int selector) {
        this.selector = selector;
        this.scope = scope;
    }

    @Override
    public Object invoke(Object first, Object second) {
        // Selector 0 expects a String and a JsonNode; every other value expects a JsonNode and a
        // List of Expression.
        switch (selector) {
            case 0:
                return KLJQProgram.Companion.bindVariable(scope, (String) first, (JsonNode) second);
            case 1:
            default:
                return KLJQRuntime.listBuiltins(scope, (JsonNode) first, (List<Expression>) second);
        }
    }
}
