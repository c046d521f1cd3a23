/*
 * Draws a log panel in Compose: a filter text field, a row of level chips, action buttons and then
 * the log rows. Edits to the text field and chip taps write into the shared filterState and
 * levelFilter. filteredLogs is passed in and is not derived here, so the list shown changes only
 * when the caller builds a new instance from the updated state.
 */
package app.dashboard

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import update.UpdateUtils
import app.ui3.TextFieldUtils
import com.calreza.chute.R

class LogPanelContent(
    private val filterState: MutableState<String>,
    private val logs: List<RuntimeLogLine>,
    private val emptyMessage: String,
    private val filteredLogs: List<RuntimeLogLine>,
    private val visibleCount: Int,
    private val levelFilter: MutableState<FilterOption>,
    private val logSource: f2.i1_2,
    private val onExtraAction: Function1<Any?, Unit>?,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // Every keystroke replaces filterState's value, which triggers recomposition of anything
        // that reads it.
        TextFieldUtils(
            filterState.value,
            { filterState.value = it },
            UpdateUtils.getStringRes(R.string.dash_log_filter_placeholder),
            null
        )
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One chip per FilterOption constant, in declaration order. A chip shows as selected
            // when it equals the current levelFilter value.
            for (option in FilterOption.entries) {
                FilterChip(
                    selected = levelFilter.value == option,
                    onClick = { levelFilter.value = option },
                    label = { Text(option.toString()) }
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both buttons act on the filtered list, not the full log, and are disabled while it
            // is empty.
            TextButton(
                onClick = LogListAction(logSource, 0, filteredLogs),
                enabled = filteredLogs.isNotEmpty(),
                content = LogPanelButtonContent.main
            )
            // The second button exists only when a callback was supplied. The callback receives
            // the filtered list.
            onExtraAction?.let { onExtraActionLambda ->
                TextButton(
                    onClick = { onExtraActionLambda(filteredLogs) },
                    enabled = filteredLogs.isNotEmpty(),
                    content = LogPanelButtonContent.extra
                )
            }
        }
        // An empty log shows the caller's message, while logs hidden entirely by the filter show a
        // separate filter-specific message.
        if (logs.isEmpty()) {
            Text(
                emptyMessage,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        } else if (filteredLogs.isEmpty()) {
            Text(
                UpdateUtils.getStringRes(R.string.dash_log_empty_filter),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        } else {
            for (entry in ph.m_2.j0(visibleCount, filteredLogs)) {
                LogRow(entry)
            }
        }
    }
}
