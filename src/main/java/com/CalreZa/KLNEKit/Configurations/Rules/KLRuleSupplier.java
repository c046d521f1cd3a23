/*
 * A stateless ci.a_2 that calls KLJQRuntime.buildRootScope on each invoke.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

public final class KLRuleSupplier implements ci.a_2 {
	@Override
	public final Object invoke() {
		return KLJQRuntime.buildRootScope();
	}
}
