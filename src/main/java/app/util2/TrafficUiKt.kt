/*
 * Shows per-outbound traffic in a modal bottom sheet and adds a few small character and styling
 * helpers. showTrafficDialog collects the current traffic snapshot and turns it into a
 * TrafficBreakdown with clamped totals, per-row ratios, filtered rows and sorted order. It then
 * passes that breakdown to showBreakdown, which draws a title, the totals from showTotals and one
 * showTrafficSummary entry per row. Each summary entry draws a usage bar with showUsageBar and a
 * percentage label. The remaining top-level functions do not depend on the sheet and can be called
 * on their own.
 */
package app.util2

import android.graphics.drawable.Drawable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.DrawableCompat

import app.traffic.LocalStateProvider
import app.chute.core.TrafficBreakdown
import app.chute.core.TrafficBreakdownRow

import com.calreza.chute.R

import java.util.Locale

/**
 * Draws one outbound on two lines: an icon, the name and the upload/download figures, then a usage
 * bar with its percentage under them.
 */
@Composable
fun showTrafficSummary(row: TrafficBreakdownRow) {
    val directLabel = stringResource(R.string.main_mode_direct)
    // Uses the first configured locale and falls back to the JVM default when the list is empty;
    // the locale only affects how the percentage is formatted, such as its decimal separator.
    val localeList = LocalConfiguration.current.locales
    val locale = if (localeList.size() > 0) localeList[0] else Locale.getDefault()
    // Merging descendants lets accessibility services read the icon, name, figures and percentage
    // as one item.
    Column(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val trafficName = row.name
            // DIRECT matches in any case, but the REJECT prefix is case-sensitive, so
            // "REJECT-DROP" gets the reject icon while "reject" falls through to the server icon.
            val trafficIcon = if (trafficName.equals("DIRECT", ignoreCase = true)) {
                R.drawable.ic_widget_direct
            } else if (trafficName.startsWith("REJECT", ignoreCase = false)) {
                R.drawable.ic_traffic_reject
            } else {
                R.drawable.icon_server
            }
            Icon(
                painterResource(trafficIcon),
                null,
                Modifier.size(18.dp),
                MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(10.dp))
            // Only the DIRECT outbound is replaced by its localized label, using the same
            // case-insensitive test as the icon choice.
            val displayName = if (trafficName.equals("DIRECT", ignoreCase = true)) directLabel else trafficName
            // Weight 1 gives the name whatever width the figures leave, so a long name is
            // ellipsized on one line rather than pushing the figures off the row.
            Text(
                displayName,
                Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(Modifier.width(10.dp))
            val uploadText = StorageHelper.formatBytes(row.upload)
            val downloadText = StorageHelper.formatBytes(row.download)
            // The resource gets two format arguments, upload first and download second.
            val trafficSuffix = stringResource(R.string.main_traffic_figures, uploadText, downloadText)
            Text(
                trafficSuffix,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                style = smallTextStyle()
            )
        }
        Spacer(Modifier.height(7.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // 28dp equals the 18dp icon plus its 10dp spacer, so the bar starts under the name.
            Spacer(Modifier.width(28.dp))
            showUsageBar(row.ratio, Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            val clampedRatio = row.ratio.coerceIn(0.0, 1.0)
            // A tiny but non-zero share is still shown as 0.1%
            val normalizedRatio = if (clampedRatio <= 0.0 || clampedRatio >= 0.001) {
                clampedRatio
            } else {
                0.001
            }
            // Shares of 1% or more, and exactly zero, show whole percent; smaller shares get one
            // decimal. For example, 0.237 gives "24%", 0.005 gives "0.5%", and 0.0004 is raised to
            // 0.001 and gives "0.1%".
            val percentText = if (normalizedRatio <= 0.0 || normalizedRatio >= 0.01) {
                String.format(locale, "%.0f%%", normalizedRatio * 100)
            } else {
                String.format(locale, "%.1f%%", normalizedRatio * 100)
            }
            Text(
                percentText,
                Modifier.widthIn(min = 42.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                style = smallTextStyle()
            )
        }
    }
}

/**
 * Draws a 4dp rounded track whose primary-colored fill covers the given fraction of its width.
 */
@Composable
fun showUsageBar(fraction: Double, modifier: Modifier) {
    Box(
        modifier
            .height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
    ) {
        // Clamping keeps the fill between empty and full; ratios above 1 can reach here because
        // outbound figures are not clamped the way totals are.
        val clampedFraction = fraction.toFloat().coerceIn(0.0f, 1.0f)
        Box(
            Modifier
                .fillMaxWidth(clampedFraction)
                .fillMaxHeight()
                .clip(RoundedCornerShape(2.dp))
                .background(MaterialTheme.colorScheme.primary)
        )
    }
}

/**
 * When shared is true, the chain note is appended to the generic note after a single space.
 */
@Composable
fun showShareNote(shared: Boolean) {
    val genericNote = stringResource(R.string.main_traffic_share_note)
    val displayedNote = if (shared) {
        genericNote + " " + stringResource(R.string.main_traffic_chain_note)
    } else {
        genericNote
    }
    Text(
        displayedNote,
        Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 15.sp
    )
}

/**
 * Draws a single merged row with the total label on the left and the clamped overall
 * upload/download figures on the right.
 */
@Composable
fun showTotals(breakdown: TrafficBreakdown) {
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically
    ) {
        val totalLabel = stringResource(R.string.main_traffic_total)
        Text(
            totalLabel,
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp
        )
        val uploadText = StorageHelper.formatBytes(breakdown.upload)
        val downloadText = StorageHelper.formatBytes(breakdown.download)
        val totalsSuffix = stringResource(R.string.main_traffic_figures, uploadText, downloadText)
        Text(
            totalsSuffix,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            style = smallTextStyle()
        )
    }
}

@Composable
fun showBreakdown(breakdown: TrafficBreakdown, modifier: Modifier = Modifier) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp)
    ) {
        // The sheet reads top to bottom as title, totals, a "by outbound" caption, then either the
        // rows or an empty message.
        val breakdownTitle = stringResource(R.string.main_traffic_breakdown)
        Text(
            breakdownTitle,
            Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium
        )
        showTotals(breakdown)
        val outboundLabel = stringResource(R.string.main_traffic_by_outbound)
        Text(
            outboundLabel,
            Modifier.padding(top = 18.dp, bottom = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )
        // The empty message also appears when every outbound was filtered out for having no tag or
        // no traffic.
        if (breakdown.rows.isEmpty()) {
            val emptyText = stringResource(R.string.main_traffic_empty)
            Text(
                emptyText,
                Modifier.padding(vertical = 14.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        } else {
            // weight(1f, fill = false) lets the list shrink to its content but never take more
            // than the sheet's remaining height, so long lists scroll and the bottom spacer stays
            // visible.
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f, fill = false)
            ) {
                items(breakdown.rows) { row ->
                    showTrafficSummary(row)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun showTrafficDialog(onDismissRequest: () -> Unit) {
    // collectAsState recomposes on every new snapshot, and remember keyed on it recomputes the
    // breakdown only when the snapshot changes.
    val snapshot by LocalStateProvider.state.collectAsState()
    val breakdown = remember(snapshot) {
        val outbounds = snapshot.outbounds
        var upload = snapshot.total.upload
        var download = snapshot.total.download
        // Negative totals are clamped to zero before summing, so the shown totals and the ratio
        // denominator never go below zero.
        if (upload < 0L) {
            upload = 0L
        }
        if (download < 0L) {
            download = 0L
        }
        // Each row's ratio is its upload plus download over this total; for example, 250 bytes of
        // a 1000-byte total gives 0.25. A zero total gives 0.0 instead of dividing by zero.
        val total = upload + download
        // Outbounds with an empty tag are dropped before mapping, and rows with no traffic after
        // it, so zero-traffic outbounds never get a row.
        val rows = outbounds.asSequence()
            .filter { it.tag.isNotEmpty() }
            .map { outbound ->
                TrafficBreakdownRow(
                    outbound.tag,
                    outbound.upload,
                    outbound.download,
                    if (total > 0L) (outbound.upload + outbound.download).toDouble() / total else 0.0
                )
            }
            .filter { it.upload + it.download > 0L }
            .sortedWith(TrafficBreakdown.defaultSort)
            .toList()
        TrafficBreakdown(upload, download, rows)
    }
    // The sheet calls onDismissRequest when the user dismisses it; hiding the sheet is left to the
    // caller.
    ModalBottomSheet(onDismissRequest = onDismissRequest) {
        showBreakdown(breakdown)
    }
}

/**
 * Accepts radixes from 2 to 36 inclusive, so 36 passes while 1 and 37 throw
 * IllegalArgumentException.
 */
fun checkRadix(radix: Int) {
    if (2 > radix || radix >= 37) {
        throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(2, 36))
    }
}

/**
 * Identical characters match at once; with ignoreCase, the characters are compared in upper case
 * and then as the lower case of those upper-case forms, which catches pairs whose upper-case forms
 * differ but whose lower-case forms agree.
 */
fun charsEqualIgnoreCase(charA: Char, charB: Char, ignoreCase: Boolean): Boolean =
    if (charA == charB) {
        true
    } else if (!ignoreCase) {
        false
    } else {
        val upperA = Character.toUpperCase(charA)
        val upperB = Character.toUpperCase(charB)
        upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB)
    }

/**
 * Counts a character as blank if it is Java whitespace or a Unicode space character, so a no-break
 * space, which isWhitespace rejects, still counts.
 */
fun isBlankChar(ch: Char): Boolean =
    Character.isWhitespace(ch) || Character.isSpaceChar(ch)

/**
 * Applies the tint through DrawableCompat, which sets the tint on the given drawable itself.
 */
fun tintDrawable(drawable: Drawable, color: Int) {
    DrawableCompat.setTint(drawable, color)
}

/**
 * Uses bodyMedium with fontFeatureSettings cleared; the size and color passed at each call site
 * override the style's own values.
 */
@Composable
fun smallTextStyle(): TextStyle =
    MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = null)

fun capitalizeChar(char: Char): String {
    val originalText = char.toString()
    val upperCase = originalText.uppercase(Locale.US)
    if (upperCase.length > 1) {
        val titleCase = if (char == '\u0149') {
            upperCase
        } else {
            upperCase[0].toString() + upperCase.substring(1).lowercase(Locale.ROOT)
        }
        return titleCase
    }
    // If US and root upper-casing agree, the title-case form is used, which for most letters
    // equals upper case, so 'a' gives "A"; otherwise the US upper-case result is returned.
    val plainUpperCase = originalText.uppercase(Locale.ROOT)
    return if (upperCase == plainUpperCase) {
        Character.toTitleCase(char).toString()
    } else {
        upperCase
    }
}
