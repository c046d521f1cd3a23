/*
 * Binds a KLJQRuntime.Call to one of three emit helpers, passing the first argument as input and
 * the second as either a ci.c_2 function or a Path, depending on kind.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import net.thisptr.jackson.jq.path.Path;

public final class KLRuleBinaryPathDispatcher implements ci.e_2 {
	public final KLJQRuntime.Call call;
	public final int kind;

	public KLRuleBinaryPathDispatcher(KLJQRuntime.Call call, int i) {
		this.kind = i;
		this.call = call;
	}

	@Override
	public final Object invoke(Object first, Object second) {
		int i = this.kind;
		KLJQRuntime.Call call = this.call;
		// Cast before the switch, so every kind needs this input type.
		a7.p_2 input = (a7.p_2) first;
		switch (i) {
			case 0:
				ci.c_2 predicate = (ci.c_2) second;
				return KLJQRuntime.emitWithPredicate(call, input, predicate);
			case 1:
				Path path2 = (Path) second;
				return KLJQRuntime.emitConditional(call, input, path2);
			default:
				ci.c_2 predicate2 = (ci.c_2) second;
				return KLJQRuntime.emitInRange(call, input, predicate2);
		}
	}
}
