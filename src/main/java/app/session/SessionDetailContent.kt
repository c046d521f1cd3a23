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
import app.callbacks.TransportCallback
import app.tunnel.SessionRecord
import app.util2.ComposeUtils
import app.util2.LabeledValue
import app.util2.MailItemRow
import app.util2.RecordDetail
import app.util2.formatRate
import com.calreza.chute.R

/**
 * Shows one record's detail when a record is given; otherwise a header, a collapsible overview
 * card for the session, and a tab row with one animated page per tab.
 */
@Composable
fun AnimatedContentScope.SessionDetailContent(
    record: SessionRecord?,
    session: SessionInfo?,
    onEvent: (TransportCallback) -> Unit,
    selectedRecord: MutableState<SessionRecord?>,
    tabState: MutableIntState,
    scrollState: ScrollState,
    backDispatcher: OnBackPressedDispatcher,
    records: List<SessionRecord>,
    tabTitles: List<String>,
    tabEntries: List<SessionInfo>,
    tabEntryState: MutableState<SessionInfo?>,
    tabExtras: List<String>,
) {
    // A selected record replaces the overview with its detail view
    if (record != null) {
        // A non-positive start time counts as unknown
        val sessionStartMillis = session?.startedAtMillis?.takeIf { it > 0L }
        // The detail always opens collapsed with no highlight. Going back clears selectedRecord,
        // which brings the overview back on the next composition.
        RecordDetail(
            record = record,
            expanded = false,
            sessionStartMillis = sessionStartMillis,
            highlight = null,
            onEvent = onEvent,
            onBack = { selectedRecord.value = null },
        )
    } else {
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
                    // Routes through the dispatcher so any registered back callbacks handle this
                    // button exactly like the system back gesture.
                    IconButton(onClick = { backDispatcher.onBackPressed() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                    Text(
                        text = ComposeUtils.load(R.string.sess_detail_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // With no session, a single placeholder row stands in for both the overview card
                // and the tabs.
                if (currentSession == null) {
                    MailItemRow(ComposeUtils.load(R.string.sess_missing_session_title)) {
                        Icon(Icons.Filled.Info, contentDescription = null)
                    }
                } else {
                    // This state lives inside the else branch, so the card resets to collapsed
                    // whenever a record detail or a missing session removes this branch from
                    // composition.
                    var overviewExpanded by remember { mutableStateOf(false) }
                    // Clip comes before background and clickable so the fill and ripple follow the
                    // rounded shape. The padding comes last, so taps on the padded edge also
                    // toggle the card.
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
                                text = ComposeUtils.load(R.string.sess_overview),
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Icon(
                                if (overviewExpanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                                contentDescription = ComposeUtils.load(
                                    if (overviewExpanded) R.string.sess_collapse else R.string.sess_expand,
                                ),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        LabeledValue(ComposeUtils.load(R.string.sess_label_status), currentSession.status)
                        // A blank configuration is shown as "--" rather than an empty value.
                        LabeledValue(
                            ComposeUtils.load(R.string.sess_label_configuration),
                            if (currentSession.configuration.isBlank()) "--" else currentSession.configuration,
                        )

                        // The error row appears only when the error text is non-blank.
                        val error = currentSession.error.takeIf { !it.isBlank() }
                        if (error != null) {
                            LabeledValue(ComposeUtils.load(R.string.sess_label_error), error, true)
                        }
                        // These rows appear only while the card is expanded.
                        if (overviewExpanded) {
                            LabeledValue(ComposeUtils.load(R.string.sess_label_run_id), currentSession.id)
                            LabeledValue(
                                ComposeUtils.load(R.string.sess_label_started),
                                formatRate(currentSession.startedAtMillis),
                            )
                            // A null end time is shown as "--".
                            LabeledValue(
                                ComposeUtils.load(R.string.sess_label_ended),
                                currentSession.endedAtMillis?.let { formatRate(it) } ?: "--",
                            )
                            // A blank storagePath gives "--". Otherwise, for example, 42 records
                            // with a blank format and persistent set read "42 records, jsonl,
                            // persistent".
                            val persistence = if (currentSession.storagePath.isBlank()) "--" else {
                                val format = if (currentSession.format.isBlank()) "jsonl" else currentSession.format
                                "${records.size} records, $format, ${if (currentSession.persistent) "persistent" else "memory"}"
                            }
                            LabeledValue(ComposeUtils.load(R.string.sess_label_records), persistence)
                        }
                    }
                    // tabState must stay a valid index into tabTitles, because the row positions
                    // its indicator by this index.
                    ScrollableTabRow(
                        selectedTabIndex = tabState.value,
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                    ) {
                        tabTitles.forEachIndexed { index, title ->
                            Tab(
                                selected = tabState.intValue == index,
                                onClick = { tabState.intValue = index },
                                text = { Text(title) },
                            )
                        }
                    }
                    // weight(1f) gives the scrolling area the height left below the tab row. One
                    // scrollState is shared by every tab, so switching tabs keeps the scroll
                    // offset.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState)
                            .padding(top = 12.dp),
                    ) {
                        // Keyed on the tab index, so changing tabs crossfades the old page out and
                        // the new page in.
                        AnimatedContent(
                            targetState = tabState.intValue,
                            modifier = Modifier.fillMaxWidth(),
                            transitionSpec = { fadeIn() togetherWith fadeOut() },
                            label = "session-detail-tab",
                        ) { tab ->
                            SessionTabPage(tab, tabEntries, onEvent, tabEntryState, records, tabExtras, selectedRecord)
                        }
                        // Leaves space below the last item at the end of the scroll.
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
        }
    }
}
