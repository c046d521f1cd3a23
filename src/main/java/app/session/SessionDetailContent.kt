/*
 * Renders a session's detail screen. showSessionTabs holds the shared state: the selected record,
 * the tab index, the filter query and the scroll position. It crossfades between the overview and
 * one record's detail whenever the selection changes. SessionDetailContent draws whichever branch
 * its record calls for, and the overview is a collapsible summary card, a tab row and the active
 * tab page. SessionTabPage shows tab 0 as a filterable record list and any other tab as the log.
 * Picking a record writes it into the shared selection, and back presses or the detail's back
 * action clear it, which brings the overview back.
 */
package app.session

import androidx.activity.OnBackPressedDispatcher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.res.stringResource
import app.dashboard.LogPanel
import app.dashboard.RuntimeConnection
import app.ui3.DetailComposables
import app.ui3.SessionComposables
import app.ui3.showEntryRow
import app.ui3.showHighlightRow
import com.calreza.chute.R

@Composable
fun AnimatedContentScope.SessionDetailContent(
    record: RuntimeConnection?,
    session: ChuteSession?,
    onEvent: (String) -> Unit,
    selectedRecord: MutableState<RuntimeConnection?>,
    tabState: MutableIntState,
    scrollState: ScrollState,
    backDispatcher: OnBackPressedDispatcher,
    records: List<RuntimeConnection>,
    tabTitles: List<String>,
    query: MutableState<String>,
    logLines: List<String>,
) {
    // A selected record replaces the overview with its detail view
    if (record != null) {
        // A non-positive start time counts as unknown
        val sessionStartMillis = session?.startedAt?.takeIf { it > 0L }
        // A closed record: no dump and nothing to close. Going back clears selectedRecord,
        // which brings the overview back on the next composition.
        DetailComposables.detailTabs(
            connection = record,
            isLive = false,
            traceId = sessionStartMillis,
            onClose = null,
            onShareText = onEvent,
            onBack = { selectedRecord.value = null },
        )
    } else {
        // Overview branch; record is null here, although selectedRecord may already hold a record
        // while AnimatedContent is still fading this content out.
        val currentSession = session
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            Column(
                Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Goes through the dispatcher, not onBack, so the BackHandlers in
                    // showSessionTabs decide the result. With no record selected, the enabled
                    // handler calls onBack.
                    IconButton(onClick = { backDispatcher.onBackPressed() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        text = stringResource(R.string.sess_detail_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // With no session there are no overview fields or tabs, only a notice and
                // sectionCard, which gets this Column's scope.
                if (currentSession == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Info, contentDescription = null)
                        Text(stringResource(R.string.sess_missing_session_title), Modifier.padding(start = 8.dp))
                    }
                    // The receiver passed here is the enclosing ColumnScope, not the
                    // AnimatedContentScope.
                    SessionDialogLambdas.sectionCard(this)
                } else {
                    // Kept only while this overview stays composed. Returning from a record
                    // composes the overview again, so it starts collapsed, while tab, query and
                    // scroll persist because showSessionTabs holds them.
                    var overviewExpanded by remember { mutableStateOf(false) }
                    // The whole card is the toggle; a tap anywhere on it flips overviewExpanded.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
                                RoundedCornerShape(18.dp),
                            )
                            .clickable { overviewExpanded = !overviewExpanded }
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = stringResource(R.string.sess_overview),
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Icon(
                                if (overviewExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                                contentDescription = stringResource(
                                    if (overviewExpanded) R.string.sess_collapse else R.string.sess_expand,
                                ),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // A null status shows as an empty value, whereas a null or blank
                        // configuration name below shows "--".
                        showHighlightRow(stringResource(R.string.sess_label_status), currentSession.status.orEmpty())
                        showHighlightRow(
                            stringResource(R.string.sess_label_configuration),
                            if (currentSession.configurationName.isNullOrBlank()) "--" else currentSession.configurationName,
                        )

                        // A blank error counts as no error, so the error row only appears for a
                        // non-blank message.
                        val error = currentSession.error?.takeIf { !it.isBlank() }
                        if (error != null) {
                            showHighlightRow(stringResource(R.string.sess_label_error), error, true)
                        }
                        // Run id, start, end and persistence rows appear only while expanded;
                        // status, configuration and any error always show.
                        if (overviewExpanded) {
                            showHighlightRow(stringResource(R.string.sess_label_run_id), currentSession.runId)
                            showHighlightRow(
                                stringResource(R.string.sess_label_started),
                                SessionComposables.formatTimestamp(currentSession.startedAt),
                            )
                            // A session with no endedAt shows "--" here.
                            showHighlightRow(
                                stringResource(R.string.sess_label_ended),
                                currentSession.endedAt?.let { SessionComposables.formatTimestamp(it) } ?: "--",
                            )
                            // For example, a non-blank recordPath, a null recordBackend, 3 records
                            // and recordPersistent false give "3 records, jsonl, memory". The
                            // count is the full records list, not the filtered one.
                            val persistence = if (currentSession.recordPath.isNullOrBlank()) "--" else {
                                val format = if (currentSession.recordBackend.isNullOrBlank()) "jsonl" else currentSession.recordBackend
                                "${records.size} records, $format, ${if (currentSession.recordPersistent) "persistent" else "memory"}"
                            }
                            showHighlightRow(stringResource(R.string.sess_label_records), persistence)
                        }
                    }
                    // tabState.value and intValue read the same Int, so the indicator and each
                    // Tab's selected flag agree.
                    ScrollableTabRow(
                        selectedTabIndex = tabState.value,
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                    ) {
                        // Tab indices follow tabTitles order, so index 0 must be the records tab
                        // that SessionTabPage checks for.
                        tabTitles.forEachIndexed { index, title ->
                            Tab(
                                selected = tabState.intValue == index,
                                onClick = { tabState.intValue = index },
                                text = { Text(title) },
                            )
                        }
                    }
                    // weight(1f) gives this column the height left under the header, card and
                    // tabs, so only it scrolls. Both tabs share one ScrollState, and switching
                    // tabs does not reset the offset.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState)
                            .padding(top = 12.dp),
                    ) {
                        // Keyed on the tab index, so a tab switch crossfades the old page out and
                        // the new one in.
                        AnimatedContent(
                            targetState = tabState.intValue,
                            modifier = Modifier.fillMaxWidth(),
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                            label = "session-detail-tab",
                        ) { tab ->
                            SessionTabPage(tab, query, onEvent, records, logLines, selectedRecord)
                        }
                        // Bottom gap so the last row does not sit on the scroll edge.
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
        }
    }
}

/**
 * The session detail: the overview and its two tabs, or one record's detail when one is picked.
 * [onShare] shares a text (a record's detail or a log line).
 */
@Composable
fun showSessionTabs(
    session: ChuteSession?,
    records: List<RuntimeConnection>,
    logLines: List<String>,
    onBack: () -> Unit,
    onShare: (String) -> Unit,
) {
    // Hoisted here so the tabs, the detail view and the back handlers all see one selection; null
    // means the overview is showing.
    val selectedRecord = remember { mutableStateOf<RuntimeConnection?>(null) }
    // Starts on tab 0, the records list.
    val tabState = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    val query = remember { mutableStateOf("") }
    val scrollState = androidx.compose.foundation.rememberScrollState()
    // Needs an OnBackPressedDispatcherOwner in the composition; the !! throws if none is provided.
    val backDispatcher = androidx.activity.compose.LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
    // Rebuilt on each composition from string resources; its order fixes which index is records
    // (0) and which is the log (1).
    val tabTitles = listOf(stringResource(R.string.sess_tab_tunnels), stringResource(R.string.sess_tab_log))
    // The system back closes an open record first, then the screen.
    androidx.activity.compose.BackHandler(selectedRecord.value != null) { selectedRecord.value = null }
    // Exactly one of the two handlers is enabled at a time, since their conditions are opposite.
    androidx.activity.compose.BackHandler(selectedRecord.value == null, onBack)
    // Crossfades between overview and detail each time selectedRecord changes. Each state's
    // content gets its own record value.
    AnimatedContent(targetState = selectedRecord.value, label = "session-detail") { record ->
        SessionDetailContent(
            record, session, onShare, selectedRecord, tabState, scrollState, backDispatcher,
            records, tabTitles, query, logLines,
        )
    }
}

/** Tab 0: the session's records, filtered by [query]; any other tab: its log. */
@Composable
fun SessionTabPage(
    tab: Int,
    query: MutableState<String>,
    onEvent: (String) -> Unit,
    records: List<RuntimeConnection>,
    logLines: List<String>,
    selectedRecord: MutableState<RuntimeConnection?>,
) {
    // Only index 0 shows records; every other index, not just 1, shows the log.
    if (tab == 0) {
        // Recomputed only when the records list or the query text changes. The query is trimmed
        // before matching, so " abc " filters with "abc".
        val filtered = remember(records, query.value) { records.filter { it.match(query.value.trim()) } }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Typing writes straight into the hoisted query, which re-keys the filter above.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.sess_filter_placeholder)) },
                singleLine = true,
            )
            // An empty record list and a filter that matches nothing show different messages.
            when {
                // Checked before the filter, so an empty session shows this message even when a
                // query is typed.
                records.isEmpty() -> Text(
                    text = stringResource(R.string.sess_empty_records),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                // Reached only when records exist but none match the trimmed query.
                filtered.isEmpty() -> Text(
                    text = stringResource(R.string.sess_empty_filter),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
                else -> filtered.take(200).forEach { record ->
                    showEntryRow(record) { selectedRecord.value = it }
                }
            }
        }
    } else {
        // Shows at most 200 log entries; actions from the panel, such as sharing a line, go out
        // through onEvent.
        LogPanel(
            entries = logLines,
            title = stringResource(R.string.sess_tab_log),
            emptyMessage = stringResource(R.string.sess_empty_logs),
            maxEntries = 200,
            onAction = onEvent,
        )
    }
}
