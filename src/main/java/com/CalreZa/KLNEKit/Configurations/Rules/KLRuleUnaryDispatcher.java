/*
 * Routes a one-argument call to one of ten helpers by kind: kinds 0 to 5 expect a Double, 6 and 7
 * a String, 8 a Map.Entry, and any other kind a KLRule.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

import java.util.Map;

public final class KLRuleUnaryDispatcher implements ci.c_2 {
	public final int kind;

	public KLRuleUnaryDispatcher(int i) {
		this.kind = i;
	}

	@Override
	public final Object invoke(Object arg) {
		switch (this.kind) {
			case 0:
				// A boxed Integer or Long fails this cast; numbers must arrive as Double.
				return KLJQRuntime.valueToString((Double) arg);
			case 1:
				return KLJQRuntime.builtinRint((Double) arg);
			case 2:
				return KLJQRuntime.builtinAcosh((Double) arg);
			case 3:
				return KLJQRuntime.builtinAsinh((Double) arg);
			case 4:
				return KLJQRuntime.builtinAtanh((Double) arg);
			case 5:
				return KLJQRuntime.builtinSignificand((Double) arg);
			case 6:
				return KLJQRuntime.escapeTsv((String) arg);
			case 7:
				return KLJQRuntime.escapeCsv((String) arg);
			case 8:
				return KLMock.formatJsonKey((Map.Entry) arg);
			default:
				return KLRule.sbTag((KLRule) arg);
		}
	}
}
