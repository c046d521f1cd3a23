/*
 * Binds a KLJQRuntime.Call to one of six callWith helpers; kind decides whether the single
 * argument is a one-argument function, a two-argument function or a value, and the helper's result
 * is returned as is.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

public final class KLRuleCallDispatcher implements ci.c_2 {
	public final KLJQRuntime.Call call;
	public final int kind;

	public KLRuleCallDispatcher(KLJQRuntime.Call call, int i) {
		this.kind = i;
		this.call = call;
	}

	@Override
	public final Object invoke(Object arg) {
		int i = this.kind;
		KLJQRuntime.Call call = this.call;
		switch (i) {
			case 0:
				return KLJQRuntime.callWithFunction(call, (ci.c_2) arg);
			case 1:
				return KLJQRuntime.callWithBiFunction(call, (ci.e_2) arg);
			case 2:
				return KLJQRuntime.callWithFilter(call, (ci.c_2) arg);
			case 3:
				return KLJQRuntime.callWithReducer(call, (ci.e_2) arg);
			case 4:
				return KLJQRuntime.callWithValue(call, (a7.p_2) arg);
			// Kind 5 and any unmatched value.
			default:
				return KLJQRuntime.callWithMapper(call, (ci.c_2) arg);
		}
	}
}
