/*
 * Draws the dashboard's content for a selected-record value: a detail pane when a record is
 * selected, otherwise the main screen with header, license notice, tab row and animated tab pages.
 * The selectedRecord state is shared across the detail pane's close and force-end actions and the
 * tab pages. Tab selection lives in selectedTab, which both the tab row and the page animation
 * read, so a change there drives the page switch.
 */
package app.tunnel

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chute.license.MappingFunction
import app.ui.LicenseActions
import app.util2.ConnectionDetailPane
import app.util2.LicenseNotice
import app.util2.canForceEnd
import com.CalreZa.KLNEKit.Tunnel.SessionAction
import com.calreza.chute.R

/**
 * Holds every state and callback the screen passes on; it keeps no state of its own, and all
 * changes go through the supplied state holders.
 */
class DashboardScreen(
    val state: DashTabsState,
    val context: android.content.Context,
    val onCopy: (String) -> Unit,
    val licensed: State<Boolean>,
    val selectedRecord: MutableState<ConnectionRecord?>,
    val selectedTab: MutableIntState,
    val scrollState: ScrollState,
    val backHandler: b.h0_2,
    val tabs: List<Int>,
    val tabController: e1.r_2,
    val onShowLogs: () -> Unit,
    val onSelectTab: (Int) -> Unit,
    val onSelectPolicy: (Int) -> Unit
) : @Composable AnimatedContentScope.(ConnectionRecord?) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, selected: ConnectionRecord?) {
        // A non-null selection replaces the whole dashboard with the detail pane.
        if (selected != null) {
            // A record is matched on both id and namespace, so equal ids in different namespaces
            // are not confused.
            val sNs = selected.namespace
            val sId = selected.id
            // Prefer the current copy of the selected record if it is still listed.
            val live =
                state.tunnelRecords.firstOrNull { it.id == sId && it.namespace == sNs } ?: state.udpRecords
                    .firstOrNull { it.id == sId && it.namespace == sNs } ?: selected
            val isLicensed = licensed.value
            // The capture note is only supplied while unlicensed; a licensed user gets null.
            val captureNote = if (!isLicensed) stringResource(R.string.lic_note_capture) else null
            // Keyed on context, so the unlock action is rebuilt only when the context changes.
            val onUnlock = remember(context) { LicenseActions(context, 3) }
            // When canForceEnd rejects the live record, null is passed instead of an action.
            val onForceEnd: (() -> Unit)? = if (canForceEnd(live)) {
                // Keyed on context and the live record, so a newer copy of the record yields a new
                // action bound to it.
                remember(context, live) { SessionAction(context, live, selectedRecord, 7) }
            } else {
                null
            }
            // Remembered without keys; it works on selectedRecord, the same state that decides
            // which branch is shown.
            val onClose = remember { StateAction(selectedRecord, 3) }
            ConnectionDetailPane(
                record = live,
                licensed = isLicensed,
                note = captureNote,
                onUnlock = onUnlock,
                onForceEnd = onForceEnd,
                onCopy = onCopy,
                onClose = onClose
            )
        } else {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp)
                ) {
                    // Fixed 64dp header row with the back button and title centred vertically.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(64.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Rebuilt only when backHandler changes.
                        val onBack = remember(backHandler) { BackAction(backHandler, 0) }
                        IconButton(onClick = onBack, content = DashboardSingletons.headerIcon)
                        Text(
                            text = stringResource(R.string.dash_title),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    LicenseNotice(licensed.value)
                    // The tab row reads selectedTab for the highlight and receives the same state
                    // through TabRowContent, tying it to the page animation below.
                    ScrollableTabRow(
                        selectedTabIndex = selectedTab.value,
                        containerColor = Color.Transparent,
                        contentColor = MaterialTheme.colorScheme.onBackground,
                        edgePadding = 0.dp,
                        tabs = TabRowContent(tabs, selectedTab, 0)
                    )
                    // weight(1f) gives this column all height left below the header, notice and
                    // tab row, so only the pages scroll; one scrollState serves every tab, so the
                    // scroll offset carries over between tabs.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(scrollState)
                            .padding(top = 12.dp)
                    ) {
                        // The transition spec is created once and reused for every tab change.
                        val transition = remember { MappingFunction(17) }
                        // Keyed on the selected tab index, so each change of selectedTab animates
                        // to that tab's page.
                        AnimatedContent(
                            targetState = selectedTab.intValue,
                            modifier = Modifier.fillMaxWidth(),
                            transitionSpec = transition,
                            label = "dashboard-tab",
                            content = DashboardTabPages(
                                state,
                                tabController,
                                onShowLogs,
                                onSelectTab,
                                onSelectPolicy,
                                selectedRecord
                            )
                        )
                        // Trailing space after the pages at the end of the scrolled content.
                        Spacer(modifier = Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}
