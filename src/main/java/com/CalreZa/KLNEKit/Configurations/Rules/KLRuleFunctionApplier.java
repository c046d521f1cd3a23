/*
 * Implements the jackson-jq Function interface by forwarding each apply call, with all of its
 * arguments, to one of two KLJQRuntime helpers: kind 0 wraps another Function held in target, and
 * any other kind wraps a ci.c_2 callback.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

import net.thisptr.jackson.jq.Function;
import net.thisptr.jackson.jq.PathOutput;
import net.thisptr.jackson.jq.Scope;
import net.thisptr.jackson.jq.Version;
import net.thisptr.jackson.jq.path.Path;

public final class KLRuleFunctionApplier implements Function {
	public final int kind;
	public final Object target;

	public KLRuleFunctionApplier(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}

	@Override
	public final void apply(Scope scope, List list, a7.p_2 input, Path path, PathOutput pathOutput, Version version) {
		switch (this.kind) {
			case 0:
				KLJQRuntime.applyPathFunction((Function) this.target, scope, list, input, path, pathOutput, version);
				return;
			default:
				KLJQRuntime.applyCallback((ci.c_2) this.target, scope, list, input, path, pathOutput, version);
				return;
		}
	}
}
