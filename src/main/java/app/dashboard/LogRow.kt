/*
 * Turns raw log text lines into a card of parsed entries with a text filter and a severity filter.
 * LogPanel parses each line once into a RuntimeLogLine by peeling a leading timestamp and
 * bracketed tags off the front. It keeps the filter text and severity choice as local Compose
 * state and derives the visible list from both. renderSection draws the shared card frame and
 * title around the panel's content. LogEntryRow draws each visible entry with an optional metadata
 * header and copies the raw line on long press.
 */
package app.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.calreza.chute.R

/**
 * Anchored at the start, so only a timestamp that opens the trimmed line is taken; the
 * fractional-seconds group is optional, so whole-second and fractional values both match.
 */
private val LOG_TIMESTAMP_PATTERN = Regex("""^\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2}(\.\d+)?""")

@Composable
fun renderSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The bottom padding comes first so it stays outside the card as spacing to the next section;
    // clip, background and border share the 18dp radius so fill and outline line up, and the last
    // 14dp padding insets the title and content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .then(
                Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surface)
            )
            .then(
                Modifier.border(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                    RoundedCornerShape(18.dp)
                )
            )
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = title,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Content runs in this ColumnScope, so its children get the same 8dp spacing below the
        // title.
        content()
    }
}

/**
 * Entries keep their input order; filtering works on the capped list, so a line dropped by
 * maxEntries never appears even when it would match the filters.
 */
@Composable
fun LogPanel(
    entries: List<String>,
    title: String = stringResource(R.string.dash_log_panel_title),
    emptyMessage: String = stringResource(R.string.dash_log_panel_empty),
    maxEntries: Int = 120,
    onAction: (String) -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    // Parsing runs again only when the entries list changes by equality or the cap changes, not
    // on every recomposition or filter change. Only the last maxEntries lines are kept.
    val logEntries = remember(entries, maxEntries) {
        // Each line maps to exactly one RuntimeLogLine; if nothing is left after the prefixes, the
        // message falls back to the whole raw line, so a line made only of tags still shows text.
        entries.takeLast(maxEntries).map { raw ->
            var rest = raw.trim()
            var level = LogTag.Unknown
            var clockLabel = ""
            var tagLabel = ""

            val tsMatch = LOG_TIMESTAMP_PATTERN.find(rest)
            if (tsMatch != null) {
                clockLabel = tsMatch.value
                // The remainder is trimmed again so a bracket after the timestamp sits at position
                // zero for the loop below.
                rest = rest.substring(tsMatch.value.length).trim()
            }

            // Leading bracketed parts are a level, an identifier tag or a clock value.
            while (rest.startsWith("[")) {
                val end = rest.indexOf(']')
                // Stops when the bracket is never closed; since rest starts with '[', a found
                // bracket is at index 1 or later.
                if (end <= 0) break
                val tagText = rest.substring(1, end)
                // Unknown is skipped so a bracket can never set the level to Unknown even if the
                // text equals its label.
                val entryLevel = LogTag.entries.firstOrNull { it != LogTag.Unknown && it.label == tagText }
                // An identifier tag needs at least one letter and only letters or digits, so
                // "net1" qualifies but "12" and "a-b" do not.
                val isIdentifierTag = tagText.any { it.isLetter() } &&
                    tagText.all { it.isLetterOrDigit() }
                // A clock tag needs at least one digit and only digits, dots, colons, dashes or
                // spaces, for example "01:02:03.5".
                val isClockTag = tagText.any { it.isDigit() } &&
                    tagText.all { it.isDigit() || it == '.' || it == ':' || it == '-' || it == ' ' }
                when {
                    // Branch order decides the outcome: the first level bracket wins, and a later
                    // level-like bracket falls through to the identifier check. Only the first
                    // identifier is kept; a second one that is not a clock value ends the loop and
                    // stays in the message. Extra clock brackets are consumed and dropped. For
                    // "[net1] [x!] hi", where "x!" matches no LogTag label, module becomes "net1"
                    // and the message is "[x!] hi".
                    entryLevel != null && level == LogTag.Unknown -> level = entryLevel
                    isIdentifierTag && tagLabel.isEmpty() -> tagLabel = tagText
                    isClockTag -> if (clockLabel.isEmpty()) clockLabel = tagText
                    else -> break
                }
                rest = rest.substring(end + 1).trim()
            }

            // timestamp gets the leading or bracketed clock value, and module gets the identifier
            // tag.
            RuntimeLogLine(
                raw = raw,
                timestamp = clockLabel,
                module = tagLabel,
                level = level,
                message = if (rest.isBlank()) raw else rest,
            )
        }
    }

    // Both filters live only while this panel stays in composition and are cleared together by the
    // Reset button.
    var pattern by remember { mutableStateOf("") }
    var currentFilter by remember { mutableStateOf(FilterOption.All) }
    // The trimmed query is the remember key, so adding or removing surrounding spaces changes the
    // field but does not re-run filtering.
    val query = pattern.trim()

    val filteredEntries = remember(logEntries, currentFilter, query) {
        logEntries.filter { entry ->
            val byLevel = if (currentFilter == FilterOption.All) true else {
                when (entry.level) {
                    LogTag.Error -> currentFilter == FilterOption.Error
                    LogTag.Warning -> currentFilter == FilterOption.Warning
                    LogTag.Queue, LogTag.Sched -> currentFilter == FilterOption.Info
                    LogTag.Cleanup, LogTag.Cache, LogTag.DNS -> currentFilter == FilterOption.Debug
                    // Lines without a parsed level are classified from keywords in the raw text,
                    // and the first match wins: "warning: upload failed" counts as Error because
                    // failure words are checked before "warning", and a line with no keyword
                    // counts as Info.
                    LogTag.Unknown -> {
                        val lower = entry.raw.lowercase()
                        when {
                            "failed" in lower || "error=" in lower || " error" in lower -> currentFilter == FilterOption.Error
                            "warning" in lower -> currentFilter == FilterOption.Warning
                            "snapshot" in lower -> currentFilter == FilterOption.Debug
                            else -> currentFilter == FilterOption.Info
                        }
                    }
                }
            }
            // A blank query passes everything; otherwise it is a case-insensitive substring test
            // on the raw line, so timestamp and tag text can be searched too.
            val byPattern = query.isBlank() || entry.raw.contains(query, ignoreCase = true)
            byLevel && byPattern
        }
    }

    renderSection(title) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                value = pattern,
                onValueChange = { pattern = it },
                label = { Text("Filter pattern", fontSize = 10.sp) },
                singleLine = true,
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace
                ),
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = "Severity",
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface
            )
            androidx.compose.foundation.lazy.LazyRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Options appear in enum declaration order; the selected one is drawn as a filled
                // Button and the rest as TextButtons, and tapping any of them selects it.
                items(FilterOption.entries.size) { index ->
                    val option = FilterOption.entries[index]
                    if (option == currentFilter) {
                        Button(onClick = { currentFilter = option }) {
                            Text(option.name, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                        }
                    } else {
                        TextButton(onClick = { currentFilter = option }) {
                            Text(option.name, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The singular form is used only for exactly one: 1 gives "1 entry", while 0 and 2
                // give "0 entries" and "2 entries".
                Text(
                    text = "${filteredEntries.size} entr${if (filteredEntries.size == 1) "y" else "ies"}",
                    fontSize = 10.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                // Clearing both values re-keys filteredEntries, so the full capped list shows
                // again.
                TextButton(
                    onClick = { pattern = ""; currentFilter = FilterOption.All },
                    contentPadding = PaddingValues(horizontal = 6.dp),
                ) { Text("Reset", fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // An empty parsed list takes precedence, so emptyMessage shows whenever no lines
                // exist, whatever the filters are.
                if (logEntries.isEmpty()) {
                    Text(
                        emptyMessage,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                } else if (filteredEntries.isEmpty()) {
                    // When lines exist but none pass, emptyMessage appears only with no filter
                    // active; otherwise the no-match text explains that the filters hid
                    // everything.
                    Text(
                        if (query.isBlank() && currentFilter == FilterOption.All) {
                            emptyMessage
                        } else {
                            "No entries match the active filters"
                        },
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.outlineVariant,
                    )
                } else {
                    // Every match is composed in a plain Column rather than lazily, so maxEntries
                    // bounds how many rows are built.
                    filteredEntries.forEach { entry ->
                        LogEntryRow(entry)
                    }
                }
            }
        }
    }
}

/**
 * Long press copies the untouched raw line, not the parsed message, to the clipboard; the empty
 * onClick makes a plain tap do nothing.
 */
@Composable
fun LogEntryRow(entry: RuntimeLogLine) {
    val clipboardManager = LocalClipboardManager.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .combinedClickable(
                onClick = {},
                onLongClick = {
                    clipboardManager.setText(AnnotatedString(entry.raw))
                },
            )
            .padding(horizontal = 4.dp, vertical = 2.dp),
    ) {
        // The header row is drawn only when at least one field was parsed, so unparsed lines show
        // just their message.
        if (entry.timestamp.isNotBlank() || entry.module.isNotBlank() ||
            entry.level != LogTag.Unknown
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (entry.timestamp.isNotBlank()) {
                    Text(
                        text = entry.timestamp,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = FontFamily.Monospace,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                if (entry.module.isNotBlank()) {
                    Text(
                        text = entry.module,
                        fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                }
                if (entry.level != LogTag.Unknown) {
                    val label = entry.level.label
                    // Unknown is already excluded by the enclosing check; its branch here and
                    // below keeps each when expression exhaustive.
                    val labelColor = when (entry.level) {
                        LogTag.Error -> Color(0xFFDC2626)
                        LogTag.Warning -> Color(0xFFF59E0B)
                        LogTag.Queue -> Color(0xFF3B82F6)
                        LogTag.Sched -> Color(0xFF64748B)
                        LogTag.Cleanup -> Color(0xFF6B7280)
                        LogTag.Cache, LogTag.DNS -> Color(0xFFFACC15)
                        LogTag.Unknown -> Color.Gray
                    }
                    // Cache and DNS badges use black text on their background, and every other
                    // level uses white.
                    val labelFg = when (entry.level) {
                        LogTag.Error, LogTag.Warning, LogTag.Queue, LogTag.Sched, LogTag.Cleanup -> Color.White
                        LogTag.Cache, LogTag.DNS -> Color.Black
                        LogTag.Unknown -> Color.White
                    }
                    Text(
                        label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(labelColor)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = labelFg,
                        maxLines = 1,
                    )
                }
            }
        }
        // The message is always drawn, with or without the header row above it.
        Text(
            text = entry.message,
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}
