/*
 * Routes a selector to one of thirty two-argument helpers, so one Function2 class can stand in for
 * arithmetic operators and builtin implementations. invoke casts both arguments to the chosen
 * helper's types and returns its result. The selector is final, so an instance stays bound to one
 * helper.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

// Selects one of several jq operators and builtins by index.
public final class JQOperatorDispatcher implements Function2 {
    /**
     * Groups by range: 0 to 3 take two Doubles and 4 to 7 take two JsonNodes. 18 takes a JsonNode
     * and a Function1, and every other case takes a JsonNode input plus a List of JsonNode
     * arguments.
     */
    public final int selector;

    public JQOperatorDispatcher(int selector) {
        this.selector = selector;
    }

    @Override
    public Object invoke(Object first, Object second) {
        // There is no bounds check, so selectors above 29 or below 0 land on fromJson; for
        // example, 31 casts its arguments exactly as 29 does.
        switch (selector) {
            // The Double cases need boxed Double values; an Integer or JsonNode argument throws
            // ClassCastException from the cast before the helper runs.
            case 0:
                return KLJQOperator.Companion.multiplyDoubles((Double) first, (Double) second);
            case 1:
                return KLJQOperator.Companion.subtractDoubles((Double) first, (Double) second);
            case 2:
                return KLJQOperator.Companion.divideDoubles((Double) first, (Double) second);
            case 3:
                return KLJQOperator.Companion.addDoubles((Double) first, (Double) second);
            case 4:
                return KLJQOperator.Companion.add((JsonNode) first, (JsonNode) second);
            case 5:
                return KLJQOperator.Companion.subtract((JsonNode) first, (JsonNode) second);
            case 6:
                return KLJQOperator.Companion.multiply((JsonNode) first, (JsonNode) second);
            case 7:
                return KLJQOperator.Companion.divide((JsonNode) first, (JsonNode) second);
            case 8:
                // The cast to List of JsonNode checks only the List type, not its elements, so a
                // list holding other types passes here and can fail only later, where an element
                // is used.
                return KLJQRuntime.keysOf((JsonNode) first, (List<JsonNode>) second);
            case 9:
                return KLJQRuntime.errorWithValue((JsonNode) first, (List<JsonNode>) second);
            case 10:
                return KLJQRuntime.haltOp((JsonNode) first, (List<JsonNode>) second);
            case 11:
                return KLJQRuntime.haltNoop((JsonNode) first, (List<JsonNode>) second);
            case 12:
                return KLJQRuntime.haltSilent((JsonNode) first, (List<JsonNode>) second);
            case 13:
                return KLJQRuntime.breakError((JsonNode) first, (List<JsonNode>) second);
            case 14:
                return KLJQRuntime.applyArguments((JsonNode) first, (List<JsonNode>) second);
            case 15:
                return KLJQRuntime.identity((JsonNode) first, (List<JsonNode>) second);
            case 16:
                return KLJQRuntime.nullValue((JsonNode) first, (List<JsonNode>) second);
            case 17:
                return KLJQRuntime.lineNumberError((JsonNode) first, (List<JsonNode>) second);
            case 18:
                // Unlike its neighbours, this case expects a callback as the second argument
                // rather than a list of arguments.
                return KLJQRuntime.invokeWith((JsonNode) first, (Function1) second);
            case 19:
                return KLJQRuntime.mktimeOf((JsonNode) first, (List<JsonNode>) second);
            case 20:
                return KLJQRuntime.gmtimeOf((JsonNode) first, (List<JsonNode>) second);
            case 21:
                return KLJQRuntime.localtimeOf((JsonNode) first, (List<JsonNode>) second);
            case 22:
                return KLJQRuntime.strftimeOf((JsonNode) first, (List<JsonNode>) second);
            case 23:
                return KLJQRuntime.strflocaltimeOf((JsonNode) first, (List<JsonNode>) second);
            case 24:
                return KLJQRuntime.strptimeOf((JsonNode) first, (List<JsonNode>) second);
            case 25:
                return KLJQRuntime.toStringValue((JsonNode) first, (List<JsonNode>) second);
            case 26:
                return KLJQRuntime.sortValues((JsonNode) first, (List<JsonNode>) second);
            case 27:
                return KLJQRuntime.toJson((JsonNode) first, (List<JsonNode>) second);
            case 28:
                return KLJQRuntime.toNumber((JsonNode) first, (List<JsonNode>) second);
            case 29:
            default:
                return KLJQRuntime.fromJson((JsonNode) first, (List<JsonNode>) second);
        }
    }
}
