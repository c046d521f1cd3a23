package app.ui3

/** Returns [value] limited to [minimum]..[maximum]. */

fun coerceInRange(value: Double, minimum: Double, maximum: Double): Double {

	// An empty range throws. When minimum equals maximum, that value is returned.
	if (minimum > maximum) {

		throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")

	}

	// A NaN value fails both comparisons and is returned unchanged. NaN bounds never throw.
	if (value < minimum) return minimum

	if (value > maximum) return maximum

	return value

}

/** Returns [value] limited to [minimum]..[maximum]. */

fun coerceInRange(value: Float, minimum: Float, maximum: Float): Float {

	if (minimum > maximum) {

		throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")

	}

	// As with Double, NaN passes through unchanged.
	if (value < minimum) return minimum

	if (value > maximum) return maximum

	return value

}

/** Returns [value] limited to [minimum]..[maximum]. */

fun coerceInRange(value: Int, minimum: Int, maximum: Int): Int {

	if (minimum > maximum) {

		throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")

	}

	// For example, coerceInRange(15, 0, 10) is 10 and coerceInRange(-3, 0, 10) is 0.
	if (value < minimum) return minimum

	if (value > maximum) return maximum

	return value

}

/** Returns [value] limited to [minimum]..[maximum]. */

fun coerceInRange(value: Long, minimum: Long, maximum: Long): Long {

	if (minimum > maximum) {

		throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximum is less than minimum $minimum.")

	}

	if (value < minimum) return minimum

	if (value > maximum) return maximum

	return value

}

/** Returns the elements of this range with a step of two, in the same direction. */

fun IntRange.everySecond(): IntProgression = this step 2

/** Returns the range from [start] up to, but not including, [end]. */

fun exclusiveRange(start: Int, end: Int): IntRange = start until end

/** Atomic field operations on a [ta.r_2] and the [ta.q_2] nodes linked from it. */

abstract class AtomicFieldHelper {

	abstract fun compareAndSetEntries(owner: ta.r_2<*>, expected: ta.f_2?, update: ta.f_2?): Boolean

	abstract fun compareAndSetValue(owner: ta.r_2<*>, expected: Any?, update: Any?): Boolean

	abstract fun compareAndSetWaiters(owner: ta.r_2<*>, expected: ta.q_2?, update: ta.q_2?): Boolean

	abstract fun takeEntries(owner: ta.r_2<*>): ta.f_2?

	abstract fun takeWaiters(owner: ta.r_2<*>): ta.q_2?

	abstract fun setNext(waiter: ta.q_2, next: ta.q_2?)

	abstract fun setThread(waiter: ta.q_2, thread: Thread?)

}
