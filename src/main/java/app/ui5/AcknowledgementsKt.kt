/*
 * Defines a fixed list of library credits and a Compose screen that shows them.
 * AcknowledgementsScreen draws a header row with a back button and a title. Below it, a scrolling
 * column renders each entry of libraries, in list order, through AcknowledgementRow. The back
 * button hands off to the activity's OnBackPressedDispatcher. All colors come from
 * MaterialTheme.colorScheme, so the screen follows the current light or dark theme.
 */
package app.ui5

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R

/**
 * Each entry holds a display name, a license-label resource id, a description resource id and a
 * URL. An empty URL is allowed and simply suppresses the link line in AcknowledgementRow. List
 * order is display order.
 */
val libraries: List<AcknowledgementItem> = listOf(
    AcknowledgementItem("KLNEKit-K", R.string.ack_license_project_dependency, R.string.ack_desc_klnekit, ""),
    AcknowledgementItem("lwIP", R.string.ack_license_bsd_style, R.string.ack_desc_lwip, "https://savannah.nongnu.org/projects/lwip/"),
    AcknowledgementItem("AndroidX and Jetpack Compose", R.string.ack_license_apache2, R.string.ack_desc_androidx, ""),
    AcknowledgementItem("Ktor", R.string.ack_license_apache2, R.string.ack_desc_ktor, "https://ktor.io/"),
    AcknowledgementItem("sora-editor", R.string.ack_license_lgpl21, R.string.ack_desc_sora_editor, "https://github.com/Rosemoe/sora-editor"),
    AcknowledgementItem("Google ML Kit Barcode Scanning", R.string.ack_license_google_sdk, R.string.ack_desc_mlkit, ""),
    AcknowledgementItem("ZXing Android Embedded", R.string.ack_license_apache2, R.string.ack_desc_zxing, "https://github.com/journeyapps/zxing-android-embedded"),
    AcknowledgementItem("Gson", R.string.ack_license_apache2, R.string.ack_desc_gson, "https://github.com/google/gson"),
    AcknowledgementItem("Bouncy Castle", R.string.ack_license_mit_style, R.string.ack_desc_bouncycastle, "https://www.bouncycastle.org/"),
)

@Composable
fun AcknowledgementsScreen() {
    // This is null when no back-dispatcher owner is in the composition; the safe call in the
    // button's onClick then turns a tap into a no-op rather than a crash.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    val colors = MaterialTheme.colorScheme

    // The outer Box paints the background over the whole screen, including the areas behind the
    // system bars, while the inner Column is inset from them.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        // System-bar insets are applied before the fixed 12/8 dp padding, so the padding is added
        // on top of the bar heights rather than overlapping them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // The header has a fixed 56 dp height and sits outside the scrolling column, so it
            // stays put while the list scrolls.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = { dispatcher?.onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }

                Text(
                    text = stringResource(R.string.ack_title),
                    color = colors.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // weight(1f) gives the list all height left after the header and the 12 dp spacer, so
            // only this column scrolls. spacedBy puts 12 dp between consecutive cards.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                libraries.forEach { AcknowledgementRow(entry = it) }

                // Together with the 12 dp spacedBy gap before it, this leaves 28 dp below the last
                // card, so the final entry does not sit flush with the bottom edge.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Renders one AcknowledgementItem as a rounded card. The plain string field is the heading, and both resource ids
 * are resolved through stringResource.
 */
@Composable
fun AcknowledgementRow(entry: AcknowledgementItem) {
    val colors = MaterialTheme.colorScheme

    // Clip, background and border all use the same 18 dp shape, so the fill and the
    // half-transparent outline share corners. Padding comes last, so the 14 dp inset lies inside
    // the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(colors.surface)
            .border(1.dp, colors.outlineVariant.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = entry.name,
            color = colors.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = stringResource(entry.licenseRes),
            color = colors.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // Descriptions are capped at four lines with an ellipsis, so longer translated text is cut
        // off rather than growing the card.
        Text(
            text = stringResource(entry.descriptionRes),
            color = colors.onSurfaceVariant,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 4,
        )
        // A blank or whitespace-only URL skips this line entirely. Otherwise the URL is shown as a
        // single ellipsized line of plain text, with no click handling.
        if (entry.url.isNotBlank()) {
            Text(
                text = entry.url,
                color = colors.onSurfaceVariant,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
