/*
 * Sorts MCP tools into four kinds and gives each a small map of hint flags. ReadOnly reports
 * readOnlyHint true, and TestTraffic adds openWorldHint true to that. Setting reports both
 * readOnlyHint and destructiveHint false, and Destructive reports only destructiveHint true.
 */
package com.CalreZa.KLNEKit.Control.MCP;

import kotlin.enums.EnumEntriesKt;

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper;

import java.util.Map;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public enum KLMCPToolKind {
	ReadOnly,
	TestTraffic,
	Setting,
	Destructive;

	private static final kotlin.enums.EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

	public static kotlin.enums.EnumEntries getEntries() {
		return $ENTRIES;
	}

	/**
	 * A constant added without its own case reaches the default branch and throws
	 * NoWhenBranchMatchedException when this is called.
	 */
	public final Map<String, Object> getAnnotations() {
		Map<String, Object> annotations;
		switch (this) {
			case ReadOnly:
				annotations = (Map) StringHelper.mapOfBoolean("readOnlyHint", Boolean.TRUE);
				break;
			case TestTraffic:
				annotations = MapsKt.mapOf(new Pair[]{new Pair("readOnlyHint", Boolean.TRUE), new Pair("openWorldHint", Boolean.TRUE)});
				break;
			case Setting:
				annotations = MapsKt.mapOf(new Pair[]{new Pair("readOnlyHint", Boolean.FALSE), new Pair("destructiveHint", Boolean.FALSE)});
				break;
			case Destructive:
				annotations = (Map) StringHelper.mapOfBoolean("destructiveHint", Boolean.TRUE);
				break;
			default:
				throw new NoWhenBranchMatchedException();
		}
		return annotations;
	}
}
