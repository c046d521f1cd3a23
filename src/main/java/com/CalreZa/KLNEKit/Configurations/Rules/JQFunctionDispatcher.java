/*
 * Maps an integer selector to one of thirty single-argument helpers, so one Function1 class can
 * stand in for many. invoke casts its argument to the type the chosen helper takes and returns the
 * helper's result. The selector is the only state, so an instance always routes to the same
 * helper.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.lang.reflect.Field;

import com.fasterxml.jackson.databind.JsonNode;
import kotlin.jvm.functions.Function1;

// Selects one of several one-argument jq helpers by index.
public final class JQFunctionDispatcher implements Function1 {
    /**
     * Ranges used by the switch: 0 to 11 expect a KLJQRuntime.Call, 12 and 13 a Class, 14 and 15 a
     * reflective Field, 16 to 21 an Integer, 22 to 27 a JsonNode, and 28 and above a Double.
     */
    public final int selector;

    public JQFunctionDispatcher(int selector) {
        this.selector = selector;
    }

    @Override
    public Object invoke(Object arg) {
        // No range check is made, so any value above 29 or below 0 takes the roundHalfAway branch.
        // A selector of 30 therefore still expects a Double, and any other argument type throws
        // ClassCastException there.
        switch (selector) {
            case 0:
                return KLJQRuntime.isEmptyCall((KLJQRuntime.Call) arg);
            case 1:
                return KLJQRuntime.mapValuesCall((KLJQRuntime.Call) arg);
            case 2:
                return KLJQRuntime.walkCall((KLJQRuntime.Call) arg);
            case 3:
                return KLJQRuntime.regexSubstitute((KLJQRuntime.Call) arg);
            case 4:
                return KLJQRuntime.sortByCall((KLJQRuntime.Call) arg);
            case 5:
                return KLJQRuntime.groupByCall((KLJQRuntime.Call) arg);
            case 6:
                return KLJQRuntime.uniqueByCall((KLJQRuntime.Call) arg);
            case 7:
                return KLJQRuntime.maxCall((KLJQRuntime.Call) arg);
            case 8:
                return KLJQRuntime.firstCall((KLJQRuntime.Call) arg);
            case 9:
                return KLJQRuntime.limitCall((KLJQRuntime.Call) arg);
            case 10:
                return KLJQRuntime.nthCall((KLJQRuntime.Call) arg);
            case 11:
                return KLJQRuntime.minCall((KLJQRuntime.Call) arg);
            case 12:
                return KLJQTree.superclassOf((Class<?>) arg);
            case 13:
                return KLJQTree.declaredFieldsOf((Class<?>) arg);
            case 14:
                return KLJQTree.isInstanceField((Field) arg);
            case 15:
                return KLJQTree.makeAccessible((Field) arg);
            case 16:
                return KLJQOperator.Companion.isNotNegative((Integer) arg);
            case 17:
                return KLJQOperator.Companion.isZero((Integer) arg);
            case 18:
                return KLJQOperator.Companion.isNonZero((Integer) arg);
            case 19:
                return KLJQOperator.Companion.isNegative((Integer) arg);
            case 20:
                return KLJQOperator.Companion.isNotPositive((Integer) arg);
            case 21:
                return KLJQOperator.Companion.isPositive((Integer) arg);
            case 22:
                return KLJQRuntime.htmlEscape((JsonNode) arg);
            case 23:
                return KLJQRuntime.uriEncode((JsonNode) arg);
            case 24:
                return KLJQRuntime.csvRow((JsonNode) arg);
            case 25:
                return KLJQRuntime.tsvRow((JsonNode) arg);
            case 26:
                return KLJQRuntime.shellFormat((JsonNode) arg);
            case 27:
                return KLJQRuntime.base64Encode((JsonNode) arg);
            case 28:
                // The cast accepts only a boxed Double; an Integer argument fails here instead of
                // being widened.
                return KLJQRuntime.absValue((Double) arg);
            case 29:
            default:
                return KLJQRuntime.roundHalfAway((Double) arg);
        }
    }
}
