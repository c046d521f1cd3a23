/*
 * Renders one line of a text list by index, in one of two layouts chosen by kind. Kind 0 shows the
 * bare line in 11 sp monospace. Any other kind shows a line number in a fixed 48 dp column,
 * followed by the line in 12 sp. Lines never wrap, so a long line is cut at the row edge instead
 * of making the row taller.
 */
package app.dashboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Line-list item body; kind 0 shows the plain line, otherwise the line with its number. */
class TextItemContent(private val items: List<String>, private val kind: Int) {
    @Composable
    operator fun invoke(index: Int) {
        // The index must be valid for items, or the lookup throws.
        val line = items[index]
        when (kind) {
            0 -> Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                softWrap = false,
                maxLines = 1,
            )

            else -> Row {
                Text(
                    text = (index + 1).toString(),
                    modifier = Modifier.width(48.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
                Text(
                    text = line,
                    modifier = Modifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Clip,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
    }
}
