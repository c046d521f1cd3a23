package app.ui3

import android.database.sqlite.SQLiteDatabase

/** Closes this channel without a cause. */

fun ih.c_2.closeQuietly() {

	(this as ih.a_2).a(null)

}

/**
 * Returns the wrapper held by [refHolder] when it wraps [database];
 * otherwise wraps [database], stores the new wrapper in [refHolder] and
 * returns it.
 */

fun getOrCreateHelper(

	refHolder: t5.c_2,

	database: SQLiteDatabase,

): t5.b_2 {

	val current = refHolder.a

	// The held wrapper is reused only when its database equals this one.
	return if (current != null && current.a == database) {

		current

	} else {

		val created = t5.b_2(database)

		// Any other database replaces the held wrapper.
		refHolder.a = created

		created

	}

}

/** Writes what fits right away, then suspends to write the rest of [buffer]. */

suspend fun ih.c_2.writeBytes(buffer: ByteArray) {

    this as ih.a_2

    var remaining = buffer.size

    var offset = 0

    while (remaining > 0) {

        val min = f(offset, remaining, buffer)

        // Zero means nothing more fits right now. The rest goes to the suspending write below.
        if (min == 0) break

        offset += min

        remaining -= min

    }

    // Skipped when the fast writes took the whole buffer.
    if (remaining != 0) g(buffer, offset, remaining)

}
