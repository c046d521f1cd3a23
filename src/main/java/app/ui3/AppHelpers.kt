package app.ui3

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.MessageCardContent
import kotlin.math.sqrt

@Composable
fun ShowMessageCard(
    message: String,
    modifier: Modifier = Modifier,
    isFirst: Boolean = false
) {
    // Corner size in percent
    val shape = RoundedCornerShape(if (isFirst) 20 else 24)
    // The first card gets 2dp tonal and 2dp shadow elevation, later cards 4dp and 6dp.
    val elevationValue = if (isFirst) 2f else 4f
    val shadowValue = if (isFirst) 2f else 6f

    // Alpha 0.96 keeps the card almost opaque.
    val cc = MaterialTheme.colorScheme.p.copy(alpha = 0.96f)

    Surface(
        modifier = modifier,
        shape = shape,
        color = cc,
        tonalElevation = elevationValue.dp,
        shadowElevation = shadowValue.dp
    ) {
        MessageCardContent(message, isFirst)
    }
}

/**
 * Function to update [tracker] with the latest [event] that has arrived.
 */
internal fun updateVelocityTracker(tracker: fg.o_2, event: y1.r_2) {
    val yTracker = tracker.c
    val xTracker = tracker.b
    // Both axis arrays and tracker.a are cleared before this event is added, so earlier samples do
    // not carry over.
    if (y1.q_2.a(event)) {
        xTracker.d.fill(null)
        xTracker.e = 0
        yTracker.d.fill(null)
        yTracker.e = 0
        tracker.a = 0
    }
    if (!y1.q_2.c(event)) {
        // Entries of event.k go in before the event's own sample, keeping their order.
        for (it in event.k ?: emptyList()) {
            // Each Long packs two floats: the high 32 bits are x, the low 32 bits are y.
            xTracker.a(it.a, Float.fromBits((it.c shr 32).toInt()))
            yTracker.a(it.a, Float.fromBits((it.c and 0xffffffff).toInt()))
        }
        xTracker.a(event.b, Float.fromBits((event.l shr 32).toInt()))
        yTracker.a(event.b, Float.fromBits((event.l and 0xffffffff).toInt()))
    }
    // A gap above 40 since the previous event clears all state.
    if (y1.q_2.c(event) && event.b - tracker.a > 40L) {
        xTracker.d.fill(null)
        xTracker.e = 0
        yTracker.d.fill(null)
        yTracker.e = 0
        tracker.a = 0
    }
    // This keeps the latest event.b for the gap check on the next call.
    tracker.a = event.b
}

/**
 * The loop runs over left, so right must be at least as long. For example, [1,2]·[3,4] = 11.
 */
internal fun dotProduct(left: FloatArray, right: FloatArray): Float {
    var result = 0f
    for (i in left.indices) {
        result += left[i] * right[i]
    }
    return result
}

/**
 * Improve the numerical conditioning by orthogonalizing the basis using the QR decomposition, then
 * calculate coefficients for x
 */
internal fun solvePolynomialFit(
    x: FloatArray,
    y: FloatArray,
    numPoints: Int,
    coeff: FloatArray
) {
    // The degree is min(2, numPoints - 1): one point fits a constant, two a line, three or more a
    // quadratic.
    require(numPoints != 0) { "At least one point must be provided" }

    // lower degree if we are given too few points
    val degree: Int =
        if (2 < numPoints) 2
        else numPoints - 1

    // First construct basis coefficients
    val basis: Array<FloatArray> = Array(degree + 1) { FloatArray(numPoints) }
    for (i in 0 until numPoints) {
        basis[0][i] = 1f // every term is raised to the power of 0, therefore equals 1
        for (order in 1..degree) {
            // Row order holds x^order. For example, x = 3 gives 1, 3, 9.
            basis[order][i] = basis[order - 1][i] * x[i]
        }
    }

    // Perform Gram–Schmidt on the basis
    val orthogonal: Array<FloatArray> =
        Array(degree + 1) { FloatArray(numPoints) } // q in QR decomposition
    val r: Array<FloatArray> =
        Array(degree + 1) { FloatArray(degree + 1) } // r in QR decomposition
    for (i in 0..degree) {
        val w = orthogonal[i] // current q, will be updated below
        System.arraycopy(basis[i], 0, w, 0, numPoints) // w = basis[i]

        // This removes the parts along earlier q vectors, so each w is orthogonal to them.
        repeat(i) { prev ->
            val projection = dotProduct(w, orthogonal[prev])
            for (idx in 0 until numPoints) {
                w[idx] -= orthogonal[prev][idx] * projection
            }
        }

        val len = sqrt(dotProduct(w, w))
        val newLen = if (len < 1e-6f) 1e-6f else len // avoid possible divide-by-zero

        val invLen = 1f / newLen
        for (idx in 0 until numPoints) {
            w[idx] *= invLen
        }

        for (prev in 0..degree) {
            // Entries below the diagonal are zero, so r is upper triangular.
            r[i][prev] = if (prev < i) 0f else dotProduct(w, basis[prev])
        }
    }

    // Solve Rc = Q^-1*y for c
    // First construct Qy and use that in place of y.
    for (order in degree downTo 0) {
        // Back substitution runs from the top order down. coeff needs degree + 1 slots, and higher
        // slots are not written.
        var sum = dotProduct(orthogonal[order], y)
        for (prev in degree downTo order + 1) {
            sum -= r[order][prev] * coeff[prev]
        }
        coeff[order] = sum / r[order][order]
    }
}

/**
 * Resolves the expected config file name from a parsed file name.
 *
 * Rules:
 * - No usable suffix after the last `.` (none, empty, or containing a space or `/`)
 *   → append `.conf`
 * - Existing suffix equals `conf` (case-insensitive)
 *   → keep as is
 * - Otherwise
 *   → replace the suffix with `.conf`
 */
fun toConfFileName(resolvedName: String): String {
    val trimmed = resolvedName.trim()
    val lastDot = trimmed.lastIndexOf('.')
    // A dot at index 0 or at the end counts as no suffix. For example, ".hidden" becomes
    // ".hidden.conf" and "a." becomes "a..conf".
    val suffix = if (lastDot > 0 && lastDot != trimmed.length - 1) {
        val s = trimmed.substring(lastDot + 1)
        if (s.contains(' ') || s.contains('/')) null else s
    } else null

    return when {
        suffix == null -> "$trimmed.conf"
        // The original case is kept, so "a.CONF" stays "a.CONF".
        suffix.equals("conf", ignoreCase = true) -> trimmed
        else -> trimmed.dropLast(suffix.length + 1) + ".conf"
    }
}
