package app.ui3

import android.database.Cursor

fun getColumnIndexOrThrow(c: Cursor, columnName: String): Int {
    // Try raw name first, then backtick-escaped
    var index = c.getColumnIndex(columnName)
    if (index < 0) {
        // This also matches names that the cursor reports with backticks.
        index = c.getColumnIndex("`$columnName`")
    }
    if (index < 0) index = -1
    if (index >= 0) return index
    // The column list is best effort. If reading it fails, "unknown" is shown and this exception
    // is still thrown.
    val available = try {
        c.columnNames.joinToString()
    } catch (e: Exception) {
        "unknown"
    }
    throw IllegalArgumentException(
        "column '$columnName' does not exist. Available columns: $available"
    )
}

/** Ensures that `index` specifies a valid element in an array, list or string of size `size`. */
fun checkIndex(index: Int, size: Int) {
    // The valid range is 0 until size, so size 0 always throws.
    if (index < 0 || index >= size) {
        throw IndexOutOfBoundsException(badElementIndexMessage(index, size))
    }
}

/**
 * Ensures that `start` and `end` specify valid *positions* in an array, list or
 * string of size `size`, and are in order. A position index may range from zero to `size`,
 * inclusive.
 */
fun checkStartEnd(start: Int, end: Int, size: Int) {
    // Positions run 0..size and start == end is allowed. For example, (2, 2, 2) passes. Only the
    // first failing check is reported.
    val message = when {
        // Check both indexes are in bounds
        start < 0 || start > size -> {
            badPositionIndexMessage(start, size, "start index")
        }
        end < 0 || end > size -> {
            badPositionIndexMessage(end, size, "end index")
        }
        // check that they're not reversed
        end < start -> {
            LenientFormatter.formatLenient("end index (%s) must not be less than start index (%s)", end, start)
        }
        else -> {
            return
        }
    }
    throw IndexOutOfBoundsException(message)
}

private fun badElementIndexMessage(index: Int, size: Int): String {
    return when {
        // index is negative
        index < 0 -> {
            LenientFormatter.formatLenient("%s (%s) must not be negative", "index", index)
        }
        // size is negative
        size < 0 -> {
            throw IllegalArgumentException("negative size: $size")
        }
        // index >= size
        else -> {
            LenientFormatter.formatLenient("%s (%s) must be less than size (%s)", "index", index, size)
        }
    }
}

fun badPositionIndexMessage(index: Int, size: Int, desc: String): String {
    return when {
        // index is negative
        index < 0 -> {
            LenientFormatter.formatLenient("%s (%s) must not be negative", desc, index)
        }
        // size is negative
        size < 0 -> {
            throw IllegalArgumentException("negative size: $size")
        }
        // index > size
        else -> {
            LenientFormatter.formatLenient("%s (%s) must not be greater than size (%s)", desc, index, size)
        }
    }
}
