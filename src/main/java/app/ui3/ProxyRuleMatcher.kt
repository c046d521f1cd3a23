/*
 * Decides whether "PROXY" appears among a rule's own names, its policy groups or a resolved name
 * sequence, and builds messages that survive failing toString calls.
 */
package app.ui3

import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Null yields false, since the null-safe trim gives null and equals on null matches only null; "
 * proxy " yields true.
 */
fun String?.isProxy(): Boolean {

	return this?.trim().equals("PROXY", ignoreCase = true)

}

/**
 * Returns false as soon as one of these names or a group name is a proxy;
 * otherwise true when a policy of a group or a resolved name is a proxy.
 */
fun ArrayList<String?>.matchesProxyRule(groups: List<KLPolicyGroup>, resolved: Sequence<String?>): Boolean {

	val policies = groups

	val groupNames = policies.map { it.name }

	// Both early returns come before any group's policies are collected, so PROXY among these
	// entries or the group names always gives false.
	if (any { it.isProxy() }) return false

	if (groupNames.any { it.isProxy() }) return false

	policies.forEach { group: KLPolicyGroup ->

		val names = group.collectPolicyNames()

		if (names.isNotEmpty() && names.any { it.isProxy() }) {

			return true

		}

	}

	// Reached only when no group policy matched; any stops at the first proxy name.
	return resolved.any { it.isProxy() }

}

fun Any?.lenientToString(): String {

	if (this == null) {

		return "null"

	}

	return try {

		toString()

	} catch (e: Exception) {

		// Uses only class name and identity hash, so the failing toString is not called again.
		val objectToString = javaClass.name + '@' + Integer.toHexString(System.identityHashCode(this))

		Logger.getLogger("com.google.common.base.Strings").logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString", "Exception during lenientFormat for $objectToString", e)

		"<$objectToString threw ${e.javaClass.name}>"

	}

}

fun lenientFormat(template: String, vararg args: Any?): String {

	val builder: StringBuilder = StringBuilder(template.length + 16 * args.size)

	var templateStart = 0

	var i = 0

	while (i < args.size) {

		val placeholderStart: Int = template.indexOf("%s", templateStart)

		// With no placeholder left, remaining arguments go to the bracket list; lenientFormat("a
		// %s", 1, 2) gives "a 1 [2]".
		if (placeholderStart.toLong() == (-1L)) {

			break

		}

		builder.append(template, templateStart, placeholderStart)

		builder.append(args[i++].lenientToString())

		templateStart = placeholderStart + 2

	}

	builder.append(template, templateStart, template.length)

	// Arguments without a placeholder are appended in brackets.
	if (i < args.size) {

		builder.append(" [")

		builder.append(args[i++].lenientToString())

		while (i < args.size) {

			builder.append(", ")

			builder.append(args[i++].lenientToString())

		}

		builder.append(']')

	}

	return builder.toString()

}
