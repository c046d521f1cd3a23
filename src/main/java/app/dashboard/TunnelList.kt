/*
 * Draws recent throughput as two filled area shapes, download and upload, on a 120dp canvas, with
 * a legend row beneath it. ThroughputChart scales both series to one shared maximum and asks
 * buildSparklinePath for each closed path. SpeedLabel draws the legend dots in the same colors
 * used for the fills.
 */
package app.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

/**
 * Shared by the chart fills and the legend dots, so each legend entry matches its area.
 */
val DOWNLOAD_COLOR = Color(0xFF22C3AA)
val UPLOAD_COLOR = Color(0xFFF35A4A)

@Composable
fun SpeedLabel(label: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(color),
        )
        Spacer(Modifier.width(4.dp))
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ThroughputChart(
    samples: List<ThroughputSample>,
    modifier: Modifier = Modifier,
) {
    val bgColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
    Canvas(
        modifier = modifier.fillMaxWidth().height(120.dp)
    ) {
        val w = size.width
        val h = size.height

        drawRect(bgColor)

        // With fewer than two samples only the background is drawn; a single sample would make
        // stepX divide by zero.
        if (samples.size >= 2) {
            // One maximum over both series puts them on the same scale, and coerceAtLeast(1f)
            // keeps all-zero data from dividing by zero. For example, download 0, 50, 100 and
            // upload 20, 0, 0 on a 200-wide, 120-high canvas give max 100 and stepX 100, so
            // download points run (0,120), (100,60), (200,0).
            val maxVal = samples.map { it.downBytes }.plus(samples.map { it.upBytes }).max().toFloat().coerceAtLeast(1f)
            val stepX = w / (samples.size - 1)

            val downPoints = buildSparklinePath(
                x = 0f,
                y = h,
                samples = samples,
                stepX = stepX,
                maxValue = maxVal,
                height = h,
                accessor = { it.downBytes.toFloat() },
                invert = true,
            )
            drawPath(downPoints, DOWNLOAD_COLOR)

            val upPoints = buildSparklinePath(
                x = 0f,
                y = h,
                samples = samples,
                stepX = stepX,
                maxValue = maxVal,
                height = h,
                accessor = { it.upBytes.toFloat() },
                invert = true,
            )
            // Upload is drawn second, so it covers download wherever the two areas overlap.
            drawPath(upPoints, UPLOAD_COLOR)
        }
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted spacer takes the free width and pushes both labels to the right end.
        Spacer(Modifier.weight(1f))
        SpeedLabel(stringResource(R.string.dash_label_download), DOWNLOAD_COLOR)
        SpeedLabel(stringResource(R.string.dash_label_upload), UPLOAD_COLOR)
    }
}

// Closed area path: starts on the baseline y, runs through every sample and returns to the baseline.
fun buildSparklinePath(
    x: Float,
    y: Float,
    samples: List<ThroughputSample>,
    stepX: Float,
    maxValue: Float,
    height: Float,
    accessor: (ThroughputSample) -> Float,
    invert: Boolean,
): Path {
    val path = Path()
    path.moveTo(x, y)

    samples.forEachIndexed { index, sample ->
        val value = accessor(sample)
        val pct = value / maxValue * height
        // Canvas y grows downward, so with invert set a value rises above the baseline y; without
        // it the area extends below the baseline.
        val posY = if (invert) y - pct else pct + y
        path.lineTo(index * stepX + x, posY)
    }

    // Dropping back to the baseline at the last x before closing makes the area close along the
    // baseline rather than by a diagonal from the last sample.
    path.lineTo((samples.size - 1) * stepX + x, y)
    path.close()
    return path
}
