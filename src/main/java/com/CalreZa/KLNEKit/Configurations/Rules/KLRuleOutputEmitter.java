/*
 * Implements the jackson-jq Output interface so each emitted value goes to a helper: kinds 0 to 2
 * reach KLJQRuntime with target as a Call, and any other kind reaches KLJQNegation.emitNegated
 * with target as a PathOutput.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import net.thisptr.jackson.jq.Output;
import net.thisptr.jackson.jq.PathOutput;

public final class KLRuleOutputEmitter implements Output {
	public final int kind;
	public final Object target;

	public KLRuleOutputEmitter(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}

	@Override
	public final void emit(a7.p_2 out) {
		switch (this.kind) {
			case 0:
				KLJQRuntime.emitSubstituted((KLJQRuntime.Call) this.target, out);
				return;
			case 1:
				KLJQRuntime.emitLimitCount((KLJQRuntime.Call) this.target, out);
				return;
			case 2:
				KLJQRuntime.emitNthIndex((KLJQRuntime.Call) this.target, out);
				return;
			default:
				KLJQNegation.emitNegated((PathOutput) this.target, out);
				return;
		}
	}
}
