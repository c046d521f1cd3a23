package com.CalreZa.KLNEKit.Control.MCP;

import a7.k0_2;

import app.util2.z6_2;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper;

import java.util.Map;

import nh.i;

import oh.a0_2;

public enum KLMCPToolKind {
	ReadOnly,
	TestTraffic,
	Setting,
	Destructive;

	private static final vh.a_2 $ENTRIES = z6_2.a(values());

	public static vh.a_2 getEntries() {
		return $ENTRIES;
	}

	/**
	 * Each kind returns only the hints it names. Setting spells out both hints as false, and only
	 * TestTraffic sets openWorldHint.
	 */
	public final Map<String, Object> getAnnotations() {
		Map<String, Object> annotations;
		switch (this) {
			case ReadOnly:
				annotations = StringHelper.mapOfBoolean("readOnlyHint", Boolean.TRUE);
				break;
			case TestTraffic:
				annotations = a0_2.g(new i[]{new i("readOnlyHint", Boolean.TRUE), new i("openWorldHint", Boolean.TRUE)});
				break;
			case Setting:
				annotations = a0_2.g(new i[]{new i("readOnlyHint", Boolean.FALSE), new i("destructiveHint", Boolean.FALSE)});
				break;
			case Destructive:
				annotations = StringHelper.mapOfBoolean("destructiveHint", Boolean.TRUE);
				break;
			// Unreachable for the four constants. Without it, the compiler would reject
			// annotations as possibly unassigned.
			default:
				throw new k0_2(false, 12);
		}
		return annotations;
	}
}
