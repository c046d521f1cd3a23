/*
 * Wraps three KLJQRuntime calls behind one two-argument interface: kind picks the call, and target
 * holds the extra object that call needs, so each instance serves one call chosen when it is
 * built.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;
import java.util.Map;

import net.thisptr.jackson.jq.path.Path;

public final class KLRuleBiDispatcher implements ci.e_2 {
	public final int kind;
	public final Object target;

	public KLRuleBiDispatcher(int i, Object obj) {
		this.kind = i;
		this.target = obj;
	}

	@Override
	public final Object invoke(Object first, Object second) {
		switch (this.kind) {
			case 0:
				a7.p_2 input = (a7.p_2) first;
				List argExprs = (List) second;
				return KLJQRuntime.substitutePositional((Map) this.target, input, argExprs);
			case 1:
				return KLJQRuntime.applyBinary((ci.e_2) this.target, (a7.p_2) first, (List) second);
			default:
				// Any kind other than 0 or 1 lands here, so target must then be of this branch's
				// type.
				return KLJQRuntime.setAtPath((com.fasterxml.jackson.databind.node.a_2) this.target, (a7.p_2) first, (Path) second);
		}
	}
}
