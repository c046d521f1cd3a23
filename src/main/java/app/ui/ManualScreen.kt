/*
 * Renders a full-screen help page: a fixed header row with a back button and a title, above a
 * scrolling list with one card per entry of sections, in list order. ManualScreen reads the back
 * dispatcher from the composition and lays out the page. Section draws each card from its title
 * and body string resources.
 */
package app.ui

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

/**
 * This order sets the order of the cards on screen. Each entry pairs a title resource with a body
 * resource; the third entry reuses cp_title.
 */
val sections = listOf(
    ManualSection(R.string.manual_section_start_vpn, R.string.manual_body_start_vpn),
    ManualSection(R.string.manual_section_configurations, R.string.manual_body_configurations),
    ManualSection(R.string.cp_title, R.string.manual_body_control_panel),
    ManualSection(R.string.manual_section_dashboard, R.string.manual_body_dashboard),
    ManualSection(R.string.manual_section_diagnostics, R.string.manual_body_diagnostics),
    ManualSection(R.string.manual_section_automation, R.string.manual_body_automation),
)

@Composable
fun ManualScreen() {
    // This is null when no owner is provided, in which case the back button does nothing.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The status bar and navigation bar padding keep the header and list clear of the system
        // bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(12.dp, 8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keyed on dispatcher, the same click lambda is reused across recompositions until
                // the dispatcher changes.
                val onBack: () -> Unit = remember(dispatcher) { { dispatcher?.onBackPressed() } }
                IconButton(onClick = onBack) {
                    // With contentDescription null, the icon has no spoken label.
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    text = stringResource(
                        id = R.string.manual_title
                    ),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The weight gives this column all the height left below the header, so only the cards
            // scroll while the header stays in place.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1.0f, true)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                sections.forEach { section -> Section(section) }
                // spacedBy also puts 12dp before this spacer, so the last card has 28dp of space
                // below it.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * The body is split only on \n, so an empty body produces one empty Text, and blank lines become
 * empty Texts spaced 8dp apart.
 */
@Composable
fun Section(section: ManualSection) {
    // Clipping and the border use the same 18dp shape, so the background and the outline share
    // corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(id = section.titleRes),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Each line of the body is shown as its own text.
        stringResource(id = section.bodyRes).split("\n").forEach { line ->
            Text(
                text = line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}
