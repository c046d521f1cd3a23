/*
 * Gathers unrelated static helpers: string and StringBuilder concatenation, fixed two-way mappings
 * between integer codes, a flag-bit test, and routines that release a resource according to its
 * runtime type. Several mappings throw NullPointerException for codes they do not know instead of
 * returning a default. The two release routines share the same executor shutdown loop.
 */
package com.CalreZa.KLNEKit.Configurations

import errors.ExhaustiveError
import app.settings.FormComponents
import checks.StringChecks
import flags.FlagBits
import iteration.ItemIterator
import com.google.android.gms.internal.measurement.a1_2
import com.google.android.gms.internal.measurement.t1_2
import android.content.res.TypedArray
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import u0.v0_2

internal object KLConfigUtils {
    /**
     * Appends the values in argument order, with the booleans written as 'true' or 'false'.
     */
    fun appendBoolsAndStrings(
        sb: StringBuilder,
        b1: Boolean,
        s1: String,
        b2: Boolean,
        s2: String,
    ) {
        sb.append(b1)
        sb.append(s1)
        sb.append(b2)
        sb.append(s2)
    }

    fun concatTwo(a: String, b: String): String = a + b

    fun concatThree(a: String, b: String, c: String): String = a + b + c

    /**
     * Maps codes 1 to 12 to upload-eligibility names. Any other code throws NullPointerException.
     */
    fun uploadEligibilityReason(reason: Int): String = when (reason) {
        1 -> "CLIENT_UPLOAD_ELIGIBILITY_UNKNOWN"
        2 -> "CLIENT_UPLOAD_ELIGIBLE"
        3 -> "MEASUREMENT_SERVICE_NOT_ENABLED"
        4 -> "ANDROID_TOO_OLD"
        5 -> "NON_PLAY_MODE"
        6 -> "SDK_TOO_OLD"
        7 -> "MISSING_JOB_SCHEDULER"
        8 -> "NOT_ENABLED_IN_MANIFEST"
        9 -> "CLIENT_FLAG_OFF"
        10 -> "SERVICE_FLAG_OFF"
        11 -> "PINNED_TO_SERVICE_UPLOAD"
        12 -> "MISSING_SGTM_SERVER_URL"
        else -> throw NullPointerException()
    }

    /**
     * True when mask has the bit chosen by FlagBits.bitIndex(value) set.
     */
    fun hasFlag(value: Int, mask: Int): Boolean = (flagMask(value) and mask) != 0

    /**
     * Int shifts use only the low five bits of the count, so an index of 32 gives 1 again.
     */
    fun flagMask(value: Int): Int = 1 shl FlagBits.bitIndex(value)

    /**
     * Returns 1 for Boolean, 2 for String, 3 for Long and 4 for Double. Any other type throws
     * AssertionError. Null throws NullPointerException from the !! while the message is being
     * built.
     */
    fun tagTypeOf(value: Any?): Int = when (value) {
        is String -> 2
        is Boolean -> 1
        is Long -> 3
        is Double -> 4
        else -> throw AssertionError("invalid tag type: ${(value as Any?)!!.javaClass}")
    }

    /**
     * Codes 0 to 8 each go up by one, and 20 to 22 become 10 to 12. Every other code becomes 0
     * instead of failing.
     */
    fun mapFieldType(fieldType: Int): Int = when (fieldType) {
        0 -> 1
        1 -> 2
        2 -> 3
        3 -> 4
        4 -> 5
        5 -> 6
        6 -> 7
        7 -> 8
        8 -> 9
        20 -> 10
        21 -> 11
        22 -> 12
        else -> 0
    }

    /**
     * Returns 1 to 4 unchanged and throws NullPointerException for any other value.
     */
    fun toSmallIndex(i: Int): Int = when (i) {
        1 -> 1
        2 -> 2
        3 -> 3
        4 -> 4
        else -> throw NullPointerException()
    }

    /**
     * Reverses mapFieldType for results 1 to 12; for example, 10 gives 20. Zero and every other
     * code throw, so an input that mapFieldType turned into 0 cannot be mapped back.
     */
    fun reverseMapType(fieldType: Int): Int = when (fieldType) {
        1 -> 0
        2 -> 1
        3 -> 2
        4 -> 3
        5 -> 4
        6 -> 5
        7 -> 6
        8 -> 7
        9 -> 8
        10 -> 20
        11 -> 21
        12 -> 22
        else -> throw NullPointerException()
    }

    /**
     * Only the first argument goes through a1_2.p; the other arguments are added as given.
     */
    fun sumSizes3(a: Int, b: Int, c: Int): Int = a1_2.p(a) + b + c

    fun sumSizes4(a: Int, b: Int, c: Int, d: Int): Int = a1_2.p(a) + b + c + d

    /**
     * Runs StringChecks.check on b, then returns a new ExhaustiveError built from false and 11.
     * The text b is not passed into the error.
     */
    fun createNonNull(b: String): ExhaustiveError {
        StringChecks.check(b)
        return ExhaustiveError(false, 11)
    }

    /**
     * Asks arr.l for twice the current size; a size of 8 requests 16.
     */
    fun doubleCapacity(arr: t1_2): t1_2 {
        val size = arr.size
        return arr.l(size + size)
    }

    /**
     * Takes one element from the iterator, then returns a ClassCastException with no message. The
     * caller decides whether to throw it.
     */
    fun castFailure(iterator: ItemIterator): ClassCastException {
        val next = iterator.next()
        next.javaClass
        return ClassCastException()
    }

    /**
     * The Int is appended after both strings, so ('a', 'b') with 3 gives 'ab3'.
     */
    fun concatWithInt(capacity: Int, a: String, b: String): String = a + b + capacity

    /**
     * A null message is appended as the text 'null'.
     */
    fun appendErrorMessage(e: Exception, sb: StringBuilder): String {
        sb.append(e.message)
        return sb.toString()
    }

    /**
     * Keeps the text from index suffixLength up to length minus prefixLength, so ('abcdef', 2, 1)
     * gives 'bcd'. It throws StringIndexOutOfBoundsException if the start index is past the end
     * index.
     */
    fun trimSubstring(s: String, prefixLength: Int, suffixLength: Int, message: String): String {
        val startIndex = s.length - prefixLength
        return s.substring(suffixLength, startIndex)
    }

    fun concatPair(a: String, b: String): String = a + b

    fun concatTriple(a: String, b: String, c: String): String = a + b + c

    /**
     * Puts s in front of the builder's contents and leaves builder itself unchanged.
     */
    fun prependToBuilder(s: String, builder: StringBuilder): String = StringBuilder(s).append(builder).toString()

    /**
     * The boolean goes in before s, and the builder's whole text is returned.
     */
    fun appendAndBuild(s: String, sb: StringBuilder, b: Boolean): String {
        sb.append(b)
        sb.append(s)
        return sb.toString()
    }

    /**
     * Writes a, then value, then b, so (5, 'id=', ';') gives 'id=5;'.
     */
    fun newBuilderWithLong(value: Long, a: String, b: String): StringBuilder {
        return StringBuilder(a).append(value).append(b)
    }

    fun newBuilderFrom(a: String): StringBuilder = StringBuilder().append(a)

    /**
     * Writes initial, then id in decimal, then a, b and c.
     */
    fun newBuilderWithFields(
        initial: String,
        id: Int,
        a: String,
        b: String,
        c: String,
    ): StringBuilder = StringBuilder(initial).append(id).append(a).append(b).append(c)

    fun newBuilderJoin(initial: String, a: String, b: String): StringBuilder {
        return StringBuilder(initial).append(a).append(b)
    }

    /**
     * Types are tested in order. Because the parameter is AutoCloseable, any non-null argument
     * takes the first branch and is closed. Null reaches the else branch and throws
     * IllegalArgumentException.
     */
    @Throws(Exception::class)
    fun closeQuietly(closeable: AutoCloseable?) {
        when (closeable) {
            is AutoCloseable -> closeable.close()
            is ExecutorService -> {
                // Leaves the shared common pool running, and returns at once if the executor has
                // already terminated.
                if (closeable === ForkJoinPool.commonPool()) return
                if (closeable.isTerminated) return
                closeable.shutdown()
                // Keeps waiting after an interrupt and restores the interrupt flag at the end.
                var wasInterrupted = false
                // Waits one day at a time until the executor terminates. The first interrupt
                // escalates to shutdownNow, and later interrupts are ignored while waiting
                // continues.
                while (true) {
                    try {
                        if (closeable.awaitTermination(1, TimeUnit.DAYS)) break
                    } catch (_: InterruptedException) {
                        if (!wasInterrupted) {
                            closeable.shutdownNow()
                            wasInterrupted = true
                        }
                    }
                }
                if (wasInterrupted) {
                    Thread.currentThread().interrupt()
                }
            }
            is TypedArray -> closeable.recycle()
            else -> throw IllegalArgumentException()
        }
    }

    @Throws(Exception::class)
    fun closeAny(closeable: Any?) {
        when (closeable) {
            is AutoCloseable -> closeable.close()
            is ExecutorService -> {
                if (closeable === ForkJoinPool.commonPool()) return
                if (closeable.isTerminated) return
                closeable.shutdown()
                // As in closeQuietly, waiting continues through interrupts, the first interrupt
                // triggers shutdownNow, and the thread's interrupt flag is set again afterwards.
                var wasInterrupted = false
                while (true) {
                    try {
                        if (closeable.awaitTermination(1, TimeUnit.DAYS)) break
                    } catch (_: InterruptedException) {
                        if (!wasInterrupted) {
                            closeable.shutdownNow()
                            wasInterrupted = true
                        }
                    }
                }
                if (wasInterrupted) {
                    Thread.currentThread().interrupt()
                }
            }
            is TypedArray -> closeable.recycle()
            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Only value and maxLength affect what is stored, through FormComponents.keepDigits; s1 and s2
     * are not read.
     */
    fun setFormattedValue(
        s1: String,
        s2: String,
        value: String,
        maxLength: Int,
        target: v0_2<String>,
    ) {
        target.value = FormComponents.keepDigits(maxLength, value)
    }

    /**
     * Writes the boolean first, then s, a and b in that order.
     */
    fun appendJoined(
        s: String,
        a: String,
        b: String,
        sb: StringBuilder,
        cond: Boolean,
    ) {
        sb.append(cond)
        sb.append(s)
        sb.append(a)
        sb.append(b)
    }
}
