package app.ui3

/** Packs [value] into the high 32 bits of a Long; the low half stays zero. */

fun packHigh(value: Int): Long = (value.toLong() shl 32) or (0L and 0xFFFFFFFFL)

/**
 * Runs the suspend block built from this function and [invokeSuspend],
 * ignoring an [l0.a_2] thrown by it.
 */

suspend fun Function0<*>.invokeSuspending(invokeSuspend: Function2<*, *, *>) {

	// Only l0.a_2 is swallowed, and any other throwable reaches the caller.
	try {

		val coroutine = l0.f_2(this, invokeSuspend, null, 0)

		ni.w_2.j(coroutine)

	} catch (_: l0.a_2) {}

}

/** Receives a slice of a byte array. */

abstract class ByteRangeWriter {

	/**
	 * Implementations get the slice bytes[offset until offset + length].
	 */
	abstract fun write(offset: Int, length: Int, bytes: ByteArray)

}
