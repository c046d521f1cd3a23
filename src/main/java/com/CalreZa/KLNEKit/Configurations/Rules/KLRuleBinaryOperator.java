/*
 * Routes a two-argument call to one of thirty builtin helpers in KLJQRuntime, chosen by the kind
 * set at construction. Most branches take an input value and an argument list, while some take two
 * Double operands. The caller must pass the types the chosen branch casts to, or invoke throws
 * ClassCastException. Apart from kind the class holds no state, so one instance can be reused for
 * its builtin.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

public final class KLRuleBinaryOperator implements ci.e_2 {
	/**
	 * Values 0 to 28 select their own branch; any other value, negatives included, runs
	 * builtinToArray.
	 */
	public final int kind;

	public KLRuleBinaryOperator(int i) {
		this.kind = i;
	}

	@Override
	public final Object invoke(Object first, Object second) {
		switch (this.kind) {
			case 0:
				return KLJQRuntime.builtinLength((a7.p_2) first, (List) second);
			case 1:
				return KLJQRuntime.builtinHas((a7.p_2) first, (List) second);
			case 2:
				return KLJQRuntime.builtinUnique((a7.p_2) first, (List) second);
			case 3:
				return KLJQRuntime.builtinMatch((a7.p_2) first, (List) second);
			case 4:
				// Cases 4 to 8, 10 to 14, 19 and 20 take two Double operands; a boxed number of
				// another type, such as an Integer, fails the cast instead of being converted.
				return KLJQRuntime.builtinCopysign((Double) first, (Double) second);
			case 5:
				return KLJQRuntime.builtinDrem((Double) first, (Double) second);
			case 6:
				return KLJQRuntime.builtinLdexp((Double) first, (Double) second);
			case 7:
				return KLJQRuntime.builtinFdim((Double) first, (Double) second);
			case 8:
				return KLJQRuntime.builtinFmax((Double) first, (Double) second);
			case 9:
				return KLJQRuntime.builtinMaxBy((a7.p_2) first, (List) second);
			case 10:
				return KLJQRuntime.builtinFmin((Double) first, (Double) second);
			case 11:
				return KLJQRuntime.builtinFmod((Double) first, (Double) second);
			case 12:
				return KLJQRuntime.builtinHypot((Double) first, (Double) second);
			case 13:
				return KLJQRuntime.builtinNexttoward((Double) first, (Double) second);
			case 14:
				return KLJQRuntime.builtinNextafter((Double) first, (Double) second);
			case 15:
				return KLJQRuntime.builtinFma((a7.p_2) first, (List) second);
			case 16:
				return KLJQRuntime.builtinModf((a7.p_2) first, (List) second);
			case 17:
				return KLJQRuntime.builtinFrexp((a7.p_2) first, (List) second);
			case 18:
				return KLJQRuntime.builtinMinBy((a7.p_2) first, (List) second);
			case 19:
				return KLJQRuntime.builtinPow((Double) first, (Double) second);
			case 20:
				return KLJQRuntime.builtinAtan2((Double) first, (Double) second);
			case 21:
				return KLJQRuntime.builtinAsciiUpcase((a7.p_2) first, (List) second);
			case 22:
				return KLJQRuntime.builtinAsciiDowncase((a7.p_2) first, (List) second);
			case 23:
				return KLJQRuntime.builtinImplode((a7.p_2) first, (List) second);
			case 24:
				return KLJQRuntime.builtinPaths((a7.p_2) first, (List) second);
			case 25:
				return KLJQRuntime.builtinIndices((a7.p_2) first, (List) second);
			case 26:
				return KLJQRuntime.builtinIndex((a7.p_2) first, (List) second);
			case 27:
				return KLJQRuntime.builtinRindex((a7.p_2) first, (List) second);
			case 28:
				return KLJQRuntime.builtinError((a7.p_2) first, (List) second);
			default:
				return KLJQRuntime.builtinToArray((a7.p_2) first, (List) second);
		}
	}
}
