/*
 * Routes a two-argument call to one of five helpers by kind; kinds 0 to 3 take a value and an
 * argument list, while any other kind compares two Strings through KLJQValue.compareStrings.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.List;

public final class KLRuleStringBinaryDispatcher implements ci.e_2 {
	public final int kind;

	public KLRuleStringBinaryDispatcher(int i) {
		this.kind = i;
	}

	@Override
	public final Object invoke(Object first, Object second) {
		switch (this.kind) {
			case 0:
				return KLJQRuntime.builtinUnwrap((a7.p_2) first, (List) second);
			case 1:
				return KLJQRuntime.builtinBooleanString((a7.p_2) first, (List) second);
			case 2:
				return KLJQRuntime.builtinCsv((a7.p_2) first, (List) second);
			case 3:
				return KLJQRuntime.builtinAny((a7.p_2) first, (List) second);
			default:
				return KLJQValue.compareStrings((String) first, (String) second);
		}
	}
}
