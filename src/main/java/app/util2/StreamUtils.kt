/*
 * Helpers for BigDecimal parsing with readable errors, for running a block in a coroutine scope
 * that may be stopped early, and for closing a resource after a failure. parseBigDecimal picks a
 * parser by input length. It turns failures into a NumberFormatException from
 * bigDecimalErrorChars, which quotes the input the way bigDecimalError does for strings.
 */
@file:JvmName("StreamUtils")

package app.util2

import app.coroutines.StopScopeException
import app.numbers.LargeDecimalParser
import java.math.BigDecimal
import kotlinx.coroutines.coroutineScope

inline fun bigDecimalError(
    e: RuntimeException,
    text: String,
): NumberFormatException {
    val orig = e.message ?: "Not a valid number representation"
    val length = text.length
    // Input up to 1000 chars is quoted whole; a 1500-char text shows its first 1000 chars followed
    // by "(truncated to 1000 chars (from 1500))".
    val escaped: String =
        if (length <= 1000) {
            buildString {
                append('"')
                append(text)
                append('"')
            }
        } else {
            val start = text.take(1000)
            String.format("\"%s\" (truncated to %d chars (from %d))", start, 1000, length)
        }

    return NumberFormatException("Value $escaped can not be deserialized as `java.math.BigDecimal`, reason:  $orig")
}

inline fun bigDecimalErrorChars(
    e: RuntimeException,
    array: CharArray,
    start: Int,
    len: Int
): NumberFormatException {
    val orig = e.message ?: "Not a valid number representation"

    val escaped = if (len <= 1000) {
        buildString {
            append('"')
            append(array, start, len)
            append('"')
        }
    } else {
        val text = String(array, start, 1000)
        String.format("\"%s\" (truncated to %d chars (from %d))", text, 1000, len)
    }

    return NumberFormatException("Value $escaped can not be deserialized as `java.math.BigDecimal`, reason:  $orig")
}

/**
 * source runs inside the scope, so a StopScopeException thrown by it is also absorbed; any other
 * exception propagates.
 */
suspend fun <T> runInScope(source: () -> T, block: suspend (T) -> Unit) {
    try {
        coroutineScope {
            block(source())
        }
    } catch (e: StopScopeException) {
        // Stopping the scope this way is expected and ends the call normally.
    }
}

fun closeWithCause(closeable: AutoCloseable?, cause: Throwable?) {
    if (closeable != null) {
        // With a cause, a failing close is attached to it as suppressed and not thrown; with no
        // cause, the close exception reaches the caller.
        if (cause != null) {
            try {
                closeable.close()
            } catch (closeException: Throwable) {
                cause.addSuppressed(closeException)
            }
            return
        }
        closeable.close()
    }
}

inline fun parseBigDecimal(array: CharArray, start: Int, len: Int): BigDecimal {
    try {
        // A 499-char number uses the BigDecimal constructor, while 500 chars or more go to
        // LargeDecimalParser; both exception types are rethrown as NumberFormatException.
        return if (len < 500) BigDecimal(array, start, len)
        else LargeDecimalParser.parse(array, start, len) // long inputs use the dedicated parser
    } catch (e: ArithmeticException) {
        throw bigDecimalErrorChars(e, array, start, len)
    } catch (e: NumberFormatException) {
        throw bigDecimalErrorChars(e, array, start, len)
    }
}
