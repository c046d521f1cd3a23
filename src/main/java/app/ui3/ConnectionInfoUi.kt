/*
 * Builds the diagnostics screen from a ConnectionReport: renderCard draws a header with back,
 * refresh and copy buttons above a scrolling list, and calls renderSection for each section.
 * renderSection wraps its rows in renderTitledBlock's bordered card, and renderLabeledRow draws
 * each row as a label and a value coloured by its status. Long-pressing a row copies that row, and
 * the copy button copies the whole report's text. describeTransports turns the transports of a
 * NetworkCapabilities into a comma-separated name list and takes no part in the UI.
 */
package app.ui3

import android.net.NetworkCapabilities
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.filled.Refresh
import app.diagnostics.ConnectionReport
import app.diagnostics.LabeledRow
import app.diagnostics.RowStatus
import app.diagnostics.Section

/**
 * The diagnostics screen's Compose pieces (the report card, its sections and rows) and the
 * transport names of a network.
 */
object ConnectionInfoUi {

        /* ---------------- Generic Compose helpers ---------------- */

        @JvmStatic
        @Composable
        fun renderTitledBlock(
            title: String,
            content: @Composable ColumnScope.() -> Unit
        ) {
            // The theme's colours are read once here and used for the background, the border and
            // the title.
            val colors = MaterialTheme.colorScheme
            // The clip, the border and the background all use the same 18dp shape, so the
            // background and the outline follow the same rounded edge.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = title,
                    color = colors.onSurface,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The caller's content runs inside this Column, so its children get the same 8dp
                // spacing as the title.
                content()
            }
        }

        @JvmStatic
        @Composable
        fun renderCard(
            title: String,
            report: ConnectionReport,
            onRefresh: () -> Unit
        ) {
            // The dispatcher may be null when no back-press owner is provided, and then the back
            // arrow does nothing.
            val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
            // One clipboard handle serves the copy button; each row fetches its own for long-press
            // copying.
            val clipboard = LocalClipboardManager.current
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            ) {
                Column(
                    Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    // A fixed 56dp top bar; the title takes weight 1f, so it fills the space to
                    // the right of the back button.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        IconButton(onClick = { dispatcher?.onBackPressed() }) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = null)
                        }
                        Text(
                            text = title,
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    // Both action buttons show only an icon with no content description.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Refresh only calls the caller's lambda, and the report shown changes
                        // only when the caller passes in a new one.
                        Button(
                            onClick = onRefresh,
                            shape = RoundedCornerShape(18.dp)
                        ) {
                            Icon(Icons.Filled.Refresh, contentDescription = null)
                        }
                        // The text comes from report.asText() at the moment of the click, so it
                        // matches the report passed into this composition.
                        Button(
                            onClick = {
                                // Copy the whole report as plain text
                                clipboard.setText(
                                    AnnotatedString(
                                        report.asText()
                                    )
                                )
                            },
                            shape = RoundedCornerShape(18.dp)
                        ) {
                            Icon(Icons.Filled.Share, contentDescription = null)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // weight(1f) gives the scrolling list whatever height the header rows and the
                    // spacer leave, so it scrolls inside the screen rather than pushing the header
                    // away.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Sections are drawn in list order, one card each, spaced 12dp apart.
                        report.sections.forEach { renderSection(it) }
                        // The trailing spacer leaves room below the last card at the end of the
                        // scroll.
                        Spacer(Modifier.height(16.dp))
                    }
                }
            }
        }

        @JvmStatic
        @Composable
        fun renderSection(section: Section) {
            // The section title becomes the card heading, and its rows are drawn in order inside
            // the card.
            renderTitledBlock(section.title) {
                section.rows.forEach { renderLabeledRow(it) }
            }
        }

        @OptIn(ExperimentalFoundationApi::class)
        @JvmStatic
        @Composable
        fun renderLabeledRow(row: LabeledRow) {
            val clipboard = LocalClipboardManager.current
            val colors = MaterialTheme.colorScheme
            // The clip before combinedClickable keeps the press ripple inside the rounded 8dp
            // shape.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .combinedClickable(
                        onLongClick = { clipboard.setText(AnnotatedString("${row.label}: ${row.value}")) },
                        onClick = {}
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The label and value weights, 0.35 and 0.65, split the width after the 12dp gap,
                // so long values wrap within their own column.
                Text(
                    text = row.label,
                    modifier = Modifier.weight(0.35f),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp
                )
                Text(
                    text = row.value,
                    modifier = Modifier.weight(0.65f),
                    color = when (row.status) {
                        // NORMAL and ERROR take theme colours, while GOOD and WARNING use fixed
                        // green and orange shades with a lighter variant in dark theme.
                        RowStatus.NORMAL -> colors.onSurface
                        RowStatus.GOOD -> if (isSystemInDarkTheme()) Color(0xFF81C784) else Color(0xFF2E7D32)
                        RowStatus.WARNING -> if (isSystemInDarkTheme()) Color(0xFFFFB74D) else Color(0xFFEF6C00)
                        RowStatus.ERROR -> colors.error
                    },
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 8
                )
            }
        }

        /* ---------------- Helpers (non-UI) ---------------- */

        @JvmStatic
        fun describeTransports(caps: NetworkCapabilities): String {
            // Transports are checked in a fixed order, so a network with both Wi-Fi and VPN always
            // reads "WIFI, VPN"; any transport not listed here is left out.
            val parts = mutableListOf<String>()
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) parts += "WIFI"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) parts += "CELLULAR"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) parts += "ETHERNET"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) parts += "VPN"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) parts += "BLUETOOTH"
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_USB)) parts += "USB"
            // When no listed transport matches, the result is "--" rather than an empty string.
            return parts.ifEmpty { listOf("--") }.joinToString(", ")
        }
}
