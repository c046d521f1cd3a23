/*
 * Holds three helpers: a rounded message banner, a perspective grid sampler and a function that
 * moves a text range after a deletion. sampleGrid works one row at a time. It fills a flat array
 * with cell-centre coordinates and maps them through the transform's nine coefficients. It then
 * clamps points lying one pixel outside the image and tests the image at each mapped point,
 * calling f on the result for cells that pass. The banner and the range helper are independent of
 * the sampler and keep no state.
 */
package app.util2

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An Int passed to RoundedCornerShape is a percentage, so error banners round 20 percent and
 * others 24. Errors also get lower elevation. With maxLines at Int.MAX_VALUE, the text wraps
 * without a line limit.
 */
@Composable
fun Banner(message: String, modifier: Modifier = Modifier, isError: Boolean = false) {
    val colors = MaterialTheme.colorScheme
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(if (isError) 20 else 24),
        color = colors.p.copy(alpha = 0.96f),
        tonalElevation = if (isError) 2.dp else 4.dp,
        shadowElevation = if (isError) 2.dp else 6.dp,
    ) {
        Text(
            text = message,
            fontSize = 10.sp,
            fontWeight = if (isError) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Throws(ed.i::class)
fun sampleGrid(image: kd.b_2, dimensionX: Int, dimensionY: Int, transform: kd.e_2): kd.b_2 {
    // Non-positive sizes throw the same exception as points that fall outside the image.
    if (dimensionX <= 0 || dimensionY <= 0) {
        throw ed.i.c
    }
    val bits = kd.b_2(dimensionX, dimensionY)
    // points holds x,y pairs, so a row of dimensionX cells needs twice as many floats. For
    // example, dimensionX 3 gives 6 floats.
    val max = dimensionX * 2
    val points = FloatArray(max)
    for (row in 0 until dimensionY) {
        val rowValue = row + 0.5f
        for (x in 0 until max step 2) {
            // Samples sit at cell centres. Index x 4 is pair 2, giving x 2.5, and row 1 gives y
            // 1.5.
            points[x] = x / 2 + 0.5f
            points[x + 1] = rowValue
        }

        // Map the sample centres through the perspective transform
        val a = transform.a
        val b = transform.b
        val c = transform.c
        val d = transform.d
        val e = transform.e
        val f = transform.f
        val g = transform.g
        val h = transform.h
        val i = transform.i
        // Pair starts are even and last is odd, so stepping by 2 below last visits every pair from
        // 0 to max - 2.
        val last = max - 1
        for (offset in 0 until last step 2) {
            val px = points[offset]
            val py = points[offset + 1]
            // Both coordinates share one denominator built from c, f and i, so each mapped point
            // is a projective divide of the linear terms.
            val denominator = f * py + c * px + i
            points[offset] = (d * py + a * px + g) / denominator
            points[offset + 1] = (py * e + px * b + h) / denominator
        }

        // Points just outside the image are pulled back onto its border, checked from both ends
        val width = image.a
        val height = image.b
        // nudged starts true so the loop is entered. Each pass stops at the first point that
        // needed no clamp, so only runs of points at the row's ends are adjusted. With width 100,
        // px 100 becomes 99.0, px -1 becomes 0.0, and px 101 throws.
        var nudged = true
        var offset = 0
        while (offset < last && nudged) {
            val px = points[offset].toInt()
            val py = points[offset + 1].toInt()
            if (px < -1 || px > width || py < -1 || py > height) {
                throw ed.i.c
            }
            nudged = false
            if (px == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (px == width) {
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (py == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (py == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset += 2
        }
        nudged = true
        // max - 2 is the start of the last pair, so this pass walks back from the row's far end.
        offset = max - 2
        while (offset >= 0 && nudged) {
            val px = points[offset].toInt()
            val py = points[offset + 1].toInt()
            if (px < -1 || px > width || py < -1 || py > height) {
                throw ed.i.c
            }
            nudged = false
            if (px == -1) {
                points[offset] = 0.0f
                nudged = true
            } else if (px == width) {
                points[offset] = (width - 1).toFloat()
                nudged = true
            }
            if (py == -1) {
                points[offset + 1] = 0.0f
                nudged = true
            } else if (py == height) {
                points[offset + 1] = (height - 1).toFloat()
                nudged = true
            }
            offset -= 2
        }

        for (x in 0 until max step 2) {
            // Inner points skipped by both passes are not bounds-checked. An
            // ArrayIndexOutOfBoundsException from reading them is rethrown as ed.i.c.
            try {
                if (image.b(points[x].toInt(), points[x + 1].toInt())) {
                    // The bit is set at the cell index, x / 2, not at the mapped pixel.
                    bits.f(x / 2, row)
                }
            } catch (ex: ArrayIndexOutOfBoundsException) {
                throw ed.i.c
            }
        }
    }
    return bits
}

/**
 * Ranges are treated as half-open, so ones that only touch do not overlap. A range 5..8 and a
 * deletion 8..10 leave the range unchanged.
 */
fun adjustRangeAfterDelete(range: TextRange, deleted: TextRange): TextRange {
    var start = range.start
    var end = range.end
    if (deleted.start < range.end && range.start < deleted.end) {
        // Example: range 3..5 inside deletion 2..7 collapses to 2..2.
        if (deleted.start <= range.start && range.end <= deleted.end) {
            // The whole range was deleted
            start = deleted.start
            end = start
        } else if (range.start <= deleted.start && deleted.end <= range.end) {
            // The deletion lies inside the range
            end -= deleted.length
        } else {
            // This branch is a partial overlap. For range 2..8 and deletion 5..10, the tail is cut
            // to give 2..5. For range 4..10 and deletion 2..6, the head is cut: start becomes 2
            // and end 10 - 4 gives 2..6.
            val deletedStart = deleted.start
            if (start >= deleted.end || deletedStart > start) {
                end = deleted.start
            } else {
                start = deleted.start
                end -= deleted.length
            }
        }
    } else if (end > deleted.start) {
        // The range lies after the deletion and moves back
        start -= deleted.length
        // Example: range 10..12 after deletion 3..5 becomes 8..10.
        end -= deleted.length
    }
    return TextRange(start, end)
}
