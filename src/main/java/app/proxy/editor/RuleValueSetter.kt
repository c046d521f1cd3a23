/*
 * Writes one incoming value into target, with kind choosing how. Most kinds cast to String or
 * Boolean and assign it directly. Kinds 12 and 21 first replace a placeholder with empty text.
 * Kinds 0, 1, 4, 6, 15 and 28 pass the text and target to f2_2.u instead of assigning. A value of
 * the wrong type throws ClassCastException.
 */
package app.proxy.editor

class RuleValueSetter(
	private val target: u0.v0_2<Any?>,
	private val kind: Int,
) : (Any?) -> Unit {
	override fun invoke(
		str: Any?,
	) {
		when (kind) {
			0 -> {
				val text = str as String
				com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 8, target)
			}

			1 -> {
				val text = str as String
				com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 8, target)
			}

			2 -> {
				target.value = str as String
			}

			3 -> {
				target.value = str as Boolean
			}

			4 -> {
				val text = str as String
				com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 8, target)
			}

			5 -> {
				target.value = str as String
			}

			6 -> {
				val text = str as String
				com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 8, target)
			}

			7 -> {
				target.value = str as Boolean
			}

			8 -> {
				target.value = str as String
			}

			9 -> {
				target.value = str as String
			}

			10 -> {
				target.value = str as String
			}

			11 -> {
				target.value = str as String
			}

			12 -> {
				var value = str as String
				// Only the exact text "--" is cleared to ""; any other string is stored unchanged.
				if (value == "--") value = ""
				target.value = value
			}

			13 -> {
				target.value = str as String
			}

			14 -> {
				target.value = str as String
			}

			15 -> {
				val text = str as String
				// Same call as kinds 0, 1, 4, 6 and 28, but with 6 in place of 8.
				com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 6, target)
			}

			16 -> {
				target.value = str as Boolean
			}

			17 -> {
				target.value = str as Boolean
			}

			18 -> {
				target.value = str as Boolean
			}

			19 -> {
				target.value = str as String
			}

			20 -> {
				target.value = str as String
			}

			21 -> {
				var value = str as String
				// The match is exact and case-sensitive, so "url" is stored as is.
				if (value == "URL") value = ""
				target.value = value
			}

			22 -> {
				target.value = str as String
			}

			23 -> {
				target.value = str as String
			}

			24 -> {
				target.value = str as String
			}

			25 -> {
				target.value = str as Boolean
			}

			26 -> {
				target.value = str as Boolean
			}

			27 -> {
				target.value = str as Boolean
			}

			28 -> {
				val text = str as String
				com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 8, target)
			}

			else -> {
				// Every kind not listed above, negative ones included, expects a Boolean.
				target.value = str as Boolean
			}
		}
	}
}
