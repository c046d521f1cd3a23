/*
 * Declares an abstract holder whose subclasses supply a source and a label, plus a companion of
 * shared settings building blocks. NavigationItem and SwitchItem each draw one row with an
 * optional Separator beneath it, and LabeledContent frames any content in a rounded surface card.
 * The duration helpers pack a value and a DurationUnit into one Long whose low bit marks the unit:
 * clear for nanoseconds, set for milliseconds. intToDuration sends units above seconds to
 * longToDuration, which uses nanoseconds when the value fits and clamped milliseconds otherwise.
 */
package app.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.sharp.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

/**
 * Shared settings primitives — navigation row, switch row, separator and the
 * labeled-content wrapper — plus helpers that pack values into duration bits.
 */
abstract class SettingsComponents() {
    constructor(variant: Int) : this()

    /**
     * isPresent tests only this for null, so any non-null value counts as present, whatever its
     * content.
     */
    abstract val source: Any?

    /** True when [source] is set. */
    open val isPresent: Boolean
        get() = source != null

    abstract val label: String

    companion object {
        /** Horizontal light separator used between stacked rows (e.g. Settings list). */
        @Composable
        fun Separator() {
            // Padding precedes background in the modifier chain, so only the inset width is
            // painted; swapping them would run the line edge to edge.
            val colors = MaterialTheme.colorScheme

            // 1dp line inset by 16dp on both sides
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .padding(horizontal = 16.dp)
                    .background(
                        color = colors.outlineVariant.copy(alpha = 0.5f),
                        shape = RectangleShape
                    )
            ) {}
        }

        /**
         * clickable comes before padding, so taps in the 16dp side margins also fire onClick; the
         * divider is emitted after the Row, outside the tap area.
         */
        @Composable
        fun NavigationItem(
            title: String,
            showArrow: Boolean = false,
            showDivider: Boolean = false,
            subtitle: String? = null,
            onClick: () -> Unit
        ) {
            val colors = MaterialTheme.colorScheme
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp)
                    .clickable { onClick() }
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all leftover width, pushing the subtitle and arrow to
                // the right end.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = colors.onSurface,
                    fontSize = 15.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // Null, empty and whitespace-only subtitles are all hidden here, while SwitchItem
                // tests only for null.
                if (!subtitle.isNullOrBlank()) {
                    Text(
                        text = subtitle,
                        modifier = Modifier.padding(start = 8.dp),
                        color = colors.onSurfaceVariant,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
                if (showArrow) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Sharp.KeyboardArrowRight,
                        contentDescription = stringResource(R.string.main_setting_arrow),
                        tint = colors.onSurfaceVariant
                    )
                }
            }
            if (showDivider) Separator()
        }

        /**
         * The Row is not clickable, so only the Switch toggles; it shows the checked argument, so
         * callers must pass the new value back after onCheckedChange.
         */
        @Composable
        fun SwitchItem(
            title: String,
            checked: Boolean,
            onCheckedChange: (Boolean) -> Unit,
            enabled: Boolean = true,
            subtitle: String? = null,
            showDivider: Boolean = false
        ) {
            // The 8dp vertical padding applies whenever subtitle is non-null, even when it is an
            // empty string.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 16.dp, vertical = if (subtitle == null) 0.dp else 8.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    val textColor = if (enabled) MaterialTheme.colorScheme.onSurface
                                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                    Text(text = title, color = textColor, fontSize = 15.sp)
                    if (subtitle != null) {
                        Spacer(modifier = Modifier.height(3.dp))
                        val subtitleColor = if (enabled) MaterialTheme.colorScheme.onSurfaceVariant
                                            else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.38f)
                        Text(text = subtitle, color = subtitleColor, fontSize = 12.sp)
                    }
                }
                Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
            }
            if (showDivider) Separator()
        }

        /**
         * Shows an optional label above content placed in a rounded, surface-colored column.
         */
        @Composable
        fun LabeledContent(
            label: String?,
            padding: PaddingValues = PaddingValues(0.dp),
            content: @Composable ColumnScope.() -> Unit
        ) {
            // The 8dp spacer is kept even when label is null, so the card's offset stays the same.
            Column(modifier = Modifier.padding(vertical = 7.dp)) {
                if (label != null) {
                    Text(
                        text = label,
                        modifier = Modifier.padding(start = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.sp
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // clip before background rounds the surface corners, with RoundedCornerShape(22)
                // meaning 22 percent of the shorter side, and padding after background insets the
                // content inside the colored area.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(22))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(padding),
                    content = content
                )
            }
        }

        /** Packs a millisecond value: shifted left with the low bit set. */
        fun packMillis(value: Long): Long {
            // Example: 5 becomes 11. The top bit is shifted out; longToDuration clamps its
            // millisecond value before calling this.
            return (value shl 1) + 1L
        }

        /** Packs a nanosecond value: shifted left with the low bit clear. */
        fun packNanos(value: Long): Long {
            // Example: 5 becomes 10, an even result.
            return value shl 1
        }

        fun intToDuration(value: Int, unit: DurationUnit): Long {
            // DurationUnit runs from NANOSECONDS upward, so this covers nanoseconds through
            // seconds. Even Int.MAX_VALUE seconds is about 2.1e18 ns, which still fits a Long
            // after the shift, so no range check is needed. Example: 2 SECONDS gives 2,000,000,000
            // ns, packed to 4,000,000,000.
            if (unit <= DurationUnit.SECONDS) {
                return packNanos(DurationUnit.NANOSECONDS.toTimeUnit().convert(value.toLong(), unit.toTimeUnit()))
            }
            return longToDuration(value.toLong(), unit)
        }

        /**
         * Out-of-range values go to milliseconds: TimeUnit.convert saturates at Long.MIN_VALUE or
         * Long.MAX_VALUE on overflow, then coerceIn narrows that to the bounds shown before
         * packMillis shifts it.
         */
        fun longToDuration(value: Long, unit: DurationUnit): Long {
            val nanos = DurationUnit.NANOSECONDS
            // The bound is converted into the caller's unit, truncating toward zero, so the
            // comparison happens in that unit and cannot overflow.
            val maxInUnit = unit.toTimeUnit().convert(4611686018426999999L, nanos.toTimeUnit())
            // Example: 3 MINUTES fits, becoming 180,000,000,000 ns, which packs to
            // 360,000,000,000.
            if (-maxInUnit <= value && value <= maxInUnit) {
                return packNanos(nanos.toTimeUnit().convert(value, unit.toTimeUnit()))
            }
            // Too large for nanoseconds: store clamped milliseconds instead
            return packMillis(
                DurationUnit.MILLISECONDS.toTimeUnit().convert(value, unit.toTimeUnit())
                    .coerceIn(-4611686018427387903L, 4611686018427387903L)
            )
        }
    }
}
