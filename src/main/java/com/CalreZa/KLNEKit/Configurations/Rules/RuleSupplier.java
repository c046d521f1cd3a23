/*
 * Supplier that returns whatever KLRule.createLogicalDepth gives on each get call.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.function.Supplier;

public final class RuleSupplier implements Supplier<Object> {
    @Override
    public Object get() {
        return KLRule.createLogicalDepth();
    }
}
