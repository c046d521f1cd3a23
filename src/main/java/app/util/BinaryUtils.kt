/*
 * Holds numeric and I/O helpers: a fixed-size thread pool, an exact binomial coefficient, a
 * counter of orders that calls binomial for every score split it weighs, and a byte copy with a
 * bounds check. Because countValidOrders relies on binomial, binomial's Int range limits it too.
 */
package app.util

import app.chute.tasks.NamedThreadFactory
import java.io.EOFException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

fun createThreadPool(adjustPriority: Boolean): ExecutorService {
    val threadFactory = NamedThreadFactory(adjustPriority)
    // The pool size is the processor count minus one, capped at 4 and never below 2: 8 processors
    // give min(7, 4) = 4, and 2 processors give 1, which is raised to 2.
    return Executors.newFixedThreadPool(
        max(2, min(Runtime.getRuntime().availableProcessors() - 1, 4)),
        threadFactory
    )
}

// Binomial coefficient of n over k, dividing while multiplying to keep the intermediate values small
fun binomial(n: Int, k: Int): Int {
    var smaller = n - k
    var larger = k
    if (smaller > larger) {
        val temp = smaller
        smaller = larger
        larger = temp
    }
    var acc = 1
    var i = 1
    // Each pass multiplies by the next factor down from n and then divides by the next i, so acc
    // is a whole C(n, t) after t steps: binomial(5, 2) gives 5/1 = 5, then 20/2 = 10.
    for (j in n downTo larger + 1) {
        acc *= j
        if (i <= smaller) {
            acc /= i
            i++
        }
    }
    while (i <= smaller) {
        acc /= i
        i++
    }
    return acc
}

fun countValidOrders(amounts: IntArray, threshold: Int, targetWon: Boolean): Int {
    var valid = 0
    val total = amounts.sum()
    val alive = amounts.size

    var eliminatedMask = 0
    var score = total
    for (place in 0 until alive - 1) {
        val remaining = alive - place
        val bit = 1 shl place
        eliminatedMask = eliminatedMask or bit
        var scoreDiff = 1
        while (scoreDiff < amounts[place]) {
            val newScore = score - scoreDiff
            // Counts the ordered ways to split newScore into remaining-1 positive parts, for
            // example binomial(4, 1) = 4 ways for 5 split into 2 parts.
            var remainingOrders = binomial(newScore - 1, remaining - 2)
            // The mask still holds the current place's bit during the first scoreDiff, so this
            // correction applies from the second scoreDiff on, and only when no earlier bit is
            // left set.
            if (targetWon && eliminatedMask == 0) {
                if (newScore - (remaining - 1) >= remaining - 1) {
                    remainingOrders -= binomial(newScore - remaining, remaining - 2)
                }
            }
            if (remaining - 1 > 1) {
                // Combinations in which another entry goes over the threshold
                var tooMuch = 0
                // For each value above threshold that one part can take, counts the splits of the
                // rest. With remaining 3, newScore 5 and threshold 2, this gives 1 + 1, times 2
                // positions = 4, which cancels all 4 splits.
                for (otherScoreDiff in newScore - (remaining - 2) downTo threshold + 1) {
                    tooMuch += binomial(newScore - otherScoreDiff - 1, remaining - 3)
                }
                remainingOrders -= tooMuch * (alive - 1 - place)
            } else if (newScore > threshold) {
                remainingOrders--
            }
            valid += remainingOrders
            scoreDiff++
            eliminatedMask = eliminatedMask and bit.inv()
        }
        // After the loop, scoreDiff is amounts[place] when that is at least 1, and otherwise 1.
        score -= scoreDiff
    }
    return valid
}

@Throws(EOFException::class)
fun kh.b_2.readBytes(destination: ByteArray, offset: Int, length: Int) {
    val buf = a
    val pos = b
    // Throws before anything is copied when fewer than length bytes lie between b and c.
    if (c - pos < length) {
        throw EOFException("Not enough bytes to read a byte array of size $length.")
    }
    if (buf.hasArray() && !buf.isReadOnly) {
        System.arraycopy(buf.array(), buf.arrayOffset() + pos, destination, offset, length)
    } else {
        // A duplicate is read so that the position of buffer a itself stays unchanged; c(length)
        // is called only after a full copy.
        val dup = buf.duplicate()
        dup.position(pos)
        dup.get(destination, offset, length)
    }
    c(length)
}
