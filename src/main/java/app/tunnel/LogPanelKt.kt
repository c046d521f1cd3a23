/*
 * Renders a filterable log viewer from raw text lines. logPanel parses each entry once with
 * parseLogLine into a RuntimeLogLine. It then filters those lines by a typed needle and by a
 * selected LogFilter, which toLogFilter derives from the parsed level or, for ordinal 7, from
 * keywords in the raw text. The surviving lines, capped at maxVisible, are drawn by logEntryRow
 * inside a titledSection card. Copy puts the filtered raw lines on the clipboard, while Export
 * hands every parsed raw line to the caller whatever the filters are.
 */
package app.tunnel

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import com.calreza.chute.R

/**
 * Anchored at the start: four digits, dash, two digits, dash, two digits, a space, then two-digit
 * hours, minutes and seconds with an optional dot-and-digits fraction; only a timestamp at the
 * very front of the trimmed line is taken.
 */
val timestampRegex = Regex("^\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(\\.\\d+)?")

@Composable
fun titledSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit
) {
    // Modifier order matters here. The bottom padding sits outside the card as spacing, and clip
    // comes before background so the fill takes the rounded shape. The border reuses that shape,
    // and the final 14dp padding insets the title and content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

// Splits a raw line into an optional leading timestamp, bracketed tags (level, module, time) and the message.
private fun parseLogLine(raw: String): RuntimeLogLine {
    var rest = raw.trim()
    var level = LogLevel.Unknown
    var timestamp = ""
    var module = ""
    // A leading timestamp is cut off before tag scanning, and a later bracketed time tag never
    // overwrites it.
    val match = timestampRegex.find(rest)
    if (match != null) {
        timestamp = match.value
        rest = rest.substring(match.value.length).trimStart()
    }
    // Consumes bracketed tags one at a time from the front, removing each accepted tag and the
    // whitespace after it. Scanning stops at the first tag that fits no role, and that tag stays
    // in the message.
    while (rest.startsWith("[")) {
        val close = rest.indexOf(']')
        // When there is no closing bracket, indexOf returns -1 and the scan ends, so an unmatched
        // '[' stays in the message.
        if (close <= 0) {
            break
        }
        val tag = rest.substring(1, close)
        // Unknown is excluded, so a tag equal to its label never sets the level.
        val tagLevel = LogLevel.entries.firstOrNull { it != LogLevel.Unknown && it.label == tag }
        val looksLikeModule = tag.isNotEmpty() && tag.any { it.isLetter() } && tag.all { it.isLetterOrDigit() }
        val looksLikeTime = tag.isNotEmpty() && tag.any { it.isDigit() } &&
            tag.all { it.isDigit() || it == '.' || it == ':' || it == '-' || it == ' ' }
        // Only the first tag matching a level label sets the level. A second level-like tag falls
        // through to the module check, so a letters-and-digits label becomes the module if none is
        // set yet.
        if (tagLevel != null && level == LogLevel.Unknown) {
            level = tagLevel
        } else if (looksLikeModule && module.isEmpty()) {
            module = tag
        } else {
            // A tag that fits neither a free level slot nor a free module slot is kept only if it
            // looks like a time, e.g. [12:00:01]. Only the first such value fills an empty
            // timestamp, and later ones are dropped.
            if (!looksLikeTime) {
                break
            }
            if (timestamp.isEmpty()) {
                timestamp = tag
            }
        }
        rest = rest.substring(close + 1).trimStart()
    }
    // A line made only of tags leaves nothing behind, so the whole raw line is shown as the
    // message instead of a blank.
    val message = if (rest.isBlank()) raw else rest
    return RuntimeLogLine(raw, timestamp, module, level, message)
}

// Levels map by declaration order onto the filter categories; unlabeled lines are classified from their text.
private fun RuntimeLogLine.toLogFilter(): LogFilter =
    when (level.ordinal) {
        0 -> LogFilter.Error
        1 -> LogFilter.Warning
        2, 3 -> LogFilter.Info
        4, 5, 6 -> LogFilter.Debug
        // Ordinal 7 falls back to case-insensitive keywords in the whole raw line, checked in
        // order. Failure or error markers give Error, then warning gives Warning, then snapshot
        // gives Debug, and anything else is Info.
        7 -> {
            val lower = raw.lowercase()
            if (lower.contains("failed") || lower.contains("error=") || lower.contains(" error")) {
                LogFilter.Error
            } else if (lower.contains("warning")) {
                LogFilter.Warning
            } else if (lower.contains("snapshot")) {
                LogFilter.Debug
            } else {
                LogFilter.Info
            }
        }
        else -> throw NoWhenBranchMatchedException()
    }

@Composable
fun logPanel(
    entries: List<String>,
    title: String = stringResource(R.string.dash_log_panel_title),
    emptyText: String = stringResource(R.string.dash_log_panel_empty),
    maxVisible: Int = 120,
    onExport: (String) -> Unit,
) {
    // The filter text and chosen category survive recomposition, but they reset when the panel
    // leaves composition.
    var filterText by remember { mutableStateOf("") }
    var selectedFilter by remember { mutableStateOf(LogFilter.All) }
    val clipboard = LocalClipboardManager.current

    // Parsing reruns only when the entries list changes by equality, not on each keystroke in the
    // filter.
    val parsedLines = remember(entries) {
        entries.map { raw -> parseLogLine(raw) }
    }

    // Recomputed whenever the parsed lines, the needle or the category change. A blank needle
    // matches every line, and the match is a case-insensitive substring search over the raw text,
    // so timestamps and tags are searchable too.
    val filteredLines = remember(parsedLines, filterText, selectedFilter) {
        val needle = filterText.trim()
        parsedLines.filter { line ->
            val levelMatch = selectedFilter == LogFilter.All || line.toLogFilter() == selectedFilter
            val textMatch = run {
                needle.isBlank() || line.raw.contains(needle, true)
            }
            levelMatch && textMatch
        }
    }

    titledSection(title) {
        Column {

        OutlinedTextField(
            value = filterText,
            onValueChange = { filterText = it },
            modifier = Modifier.fillMaxWidth(),
        )
        // Filters row
        Row {
            // There is one button per LogFilter entry, labeled with its enum name, and tapping it
            // sets that category, All included.
            for (filter in LogFilter.entries) {
                TextButton(onClick = { selectedFilter = filter }) { Text(filter.name) }
            }
        }
        Row(
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Copies every filtered line, including those beyond maxVisible that are not drawn.
            TextButton(onClick = {
                clipboard.setText(AnnotatedString(filteredLines.joinToString("\n") { it.raw }))
            }) { Text("Copy") }
            // Export ignores both filters and sends all parsed lines joined by newlines.
            TextButton(onClick = { onExport(parsedLines.joinToString("\n") { it.raw }) }) { Text("Export") }

        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
        ) {
            // The empty notice shows whenever nothing passes the filters, whether entries is empty
            // or every line was filtered out.
            if (filteredLines.isEmpty()) {
                Text(emptyText, color = Color.Gray)
            }
            // Only the first maxVisible matches are composed, and all of them are composed at once
            // in a plain Column.
            for (entry in filteredLines.take(maxVisible)) {
                logEntryRow(entry)
            }
        }
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun logEntryRow(entry: RuntimeLogLine) {
    val clipboard = LocalClipboardManager.current
    // A long press copies the raw line, not the split-out parts. The empty onClick is there
    // because combinedClickable requires one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                onLongClick = { clipboard.setText(AnnotatedString(entry.raw)) },
                onClick = {}
            )
            .padding(horizontal = 4.dp, vertical = 2.dp)
    ) {
        // The metadata row is skipped when parsing found no timestamp, module or level, so only
        // the message shows.
        if (entry.timestamp.isNotBlank() || entry.module.isNotBlank() || entry.level != LogLevel.Unknown) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (entry.timestamp.isNotBlank()) {
                    Text(
                        entry.timestamp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(6.dp))
                }
                if (entry.module.isNotBlank()) {
                    Text(
                        entry.module,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 1
                    )
                    Spacer(Modifier.width(6.dp))
                }
                if (entry.level != LogLevel.Unknown) {
                    val ordinal = entry.level.ordinal
                    // Ordinals 5 and 6 share one badge color and get black text, and every other
                    // level uses white text.
                    val textColor = if (ordinal == 5 || ordinal == 6) Color.Black else Color.White
                    val levelColor = when (ordinal) {
                        0 -> Color(0xFFDC2626)
                        1 -> Color(0xFFF59E0B)
                        2 -> Color(0xFF3B82F6)
                        3 -> Color(0xFF64748B)
                        4 -> Color(0xFF6B7280)
                        5, 6 -> Color(0xFFFACC15)
                        7 -> Color.Gray
                        else -> throw NoWhenBranchMatchedException()
                    }
                    Text(entry.level.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(levelColor)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = textColor,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1)
                }
            }
        }
        // The message is the text left after the tags, or the whole raw line when nothing
        // remained.
        Text(entry.message, color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp)
    }
}
