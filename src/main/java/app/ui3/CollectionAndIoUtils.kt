package app.ui3

import java.io.BufferedReader
import java.io.Reader
import java.io.StringWriter
import java.net.URL

/**
 * Adds [value] under [key]. When the key already holds a different value,
 * all values of the key are kept together in a set.
 */
@Suppress("UNCHECKED_CAST")
public fun q.h0_2<Any, Any>.putOrMerge(key: Any, value: Any) {

	var toPut: Any = value

	// A non-negative result is the slot already holding key, and its value is read from c at that
	// index.
	val h = f(key)

	val insert = h < 0

	val previousValue = if (insert) null else c[h]

	if (previousValue != null) {

		// An existing q.i0_2 grows in place, and the same instance is written back to the slot.
		if (previousValue is q.i0_2<*>) {

			val list = previousValue as q.i0_2<Any>

			list.a(value)

			toPut = previousValue

		} else if (previousValue !== value) {

			// A second value that is a different instance turns the single entry into a q.i0_2
			// holding both. Putting the same instance again leaves the entry as it was.
			val res = q.i0_2<Any>()

			res.a(previousValue)

			res.a(value)

			toPut = res

		}

	}

	if (insert) {

		// A negative index is the complement of the free slot for a new key.
		val index = h.inv()

		b[index] = key

		c[index] = toPut

	} else {

		c[h] = toPut

	}

}

/** Creates an empty map for use with [putOrMerge]. */
public fun newMultiValueMap(): q.h0_2<Any, Any> = q.h0_2()

/** Builds an iterator that runs [block] lazily as elements are requested. */
public fun <T> lazyIterator(block: suspend SequenceScope<T>.() -> Unit): Iterator<T> = iterator(block)

/** Returns the lines of [reader] as a sequence that can be iterated only once. */
public fun lineSequenceOf(reader: BufferedReader): Sequence<String> = reader.lineSequence()

/** Reads the whole content behind [url] and closes the stream. */
public fun readUrlBytes(url: URL): ByteArray = url.openStream().use { stream -> stream.readBytes() }

/** Reads [reader] to its end and returns the text. */
public fun readAllText(reader: Reader): String {

	val writer = StringWriter()

	// Reads 8192 chars at a time until read returns -1. The reader is left open.
	val buffer = CharArray(8192)

	var read = reader.read(buffer)

	while (read >= 0) {

		writer.write(buffer, 0, read)

		read = reader.read(buffer)

	}

	return writer.toString()

}

/**
 * Removes [value] from the values held under [key]; the key itself goes
 * once no value is left. Returns whether [value] was removed.
 */
@Suppress("UNCHECKED_CAST")
public fun q.h0_2<Any, Any>.removeMapping(key: Any, value: Any): Boolean {

	// A null lookup result means there is nothing to remove.
	val current = g(key) ?: return false

	if (current is q.i0_2<*>) {

		val set = current as q.i0_2<Any>

		val removed = set.l(value)

		// Removing the last value from a set drops the key too, so no empty set stays in the map.
		if (removed && set.g()) {

			k(key)

		}

		return removed

	}

	// A single value matches here by equality, while removeValueFromAll matches a single value by
	// identity.
	if (current == value) {

		k(key)

		return true

	}

	return false

}

/** Removes [value] under every key and drops keys that are left without values. */
@Suppress("UNCHECKED_CAST")
public fun q.h0_2<Any, Any>.removeValueFromAll(value: Any) {

	val metadata = a

	// Tables with fewer than two metadata words have nothing to scan.
	val lastIndex = metadata.size - 2

	if (lastIndex < 0) return

	var i = 0

	while (true) {

		var slot = metadata[i]

		// -0x7f7f7f7f7f7f7f80L is 0x8080808080808080. A group is skipped only when every byte has
		// its high bit set and bit 6 clear.
		if ((slot.inv() shl 7) and slot and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {

			// Groups hold eight slots except the last. At i == lastIndex, (0).inv() ushr 31 is 1,
			// so count is 7.
			val count = 8 - ((i - lastIndex).inv() ushr 31)

			for (j in 0 until count) {

				// A control byte below 0x80 marks an occupied slot.
				if ((slot and 0xffL) < 128L) {

					val index = (i shl 3) + j

					val current = c[index]

					val remove = if (current is q.i0_2<*>) {

						val set = current as q.i0_2<Any>

						// The result of l is ignored. The key goes only when the set is left
						// empty.
						set.l(value)

						set.g()

					} else {

						current === value

					}

					if (remove) {

						// The group's bytes were copied into slot before this, so removals don't
						// change what is still scanned.
						l(index)

					}

				}

				slot = slot shr 8

			}

			// Only the last group has a count below 8, so this ends the scan.
			if (count != 8) return

		}

		if (i == lastIndex) return

		i++

	}

}
