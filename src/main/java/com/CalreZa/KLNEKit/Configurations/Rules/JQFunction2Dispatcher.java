/*
 * Wraps a captured Function1 with a selector, so a single Function2 class covers seven
 * two-argument callbacks; invoke hands the captured function and both arguments, cast per case, to
 * the chosen helper. The first argument is always cast to JsonNode. The second is a JsonNode, a
 * List of JsonNode or a Path, depending on the case.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import net.thisptr.jackson.jq.path.Path;

// Selects one of several two-argument callbacks wrapping a captured function by index.
public final class JQFunction2Dispatcher implements Function2 {
    public final int selector;
    public final Function1 function;

    public JQFunction2Dispatcher(Function1 function, int selector) {
        this.selector = selector;
        this.function = function;
    }

    @Override
    public Object invoke(Object first, Object second) {
        // Any selector other than 0 to 5, for example 9, falls to walkResult and needs a Path as
        // the second argument.
        switch (selector) {
            case 0:
                return KLJQOperator.Companion.compareNodes(function, (JsonNode) first, (JsonNode) second);
            case 1:
                return KLJQRuntime.applyFormatter(function, (JsonNode) first, (List<JsonNode>) second);
            case 2:
                return KLJQRuntime.invokeTestValue(function, (JsonNode) first, (Path) second);
            case 3:
                return KLJQRuntime.applyUnary(function, (JsonNode) first, (List<JsonNode>) second);
            case 4:
                return KLJQRuntime.invokeTest(function, (JsonNode) first, (Path) second);
            case 5:
                return KLJQRuntime.invokeWithValue(function, (JsonNode) first, (Path) second);
            case 6:
            default:
                return KLJQRuntime.walkResult(function, (JsonNode) first, (Path) second);
        }
    }
}
