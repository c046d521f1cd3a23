/*
 * Draws a full-width, tappable notice row on a dim, translucent, rounded background. The row holds
 * a license notice icon, up to two lines of subtitle and a trailing chevron glyph, and tapping
 * anywhere on it runs onClick.
 */
package app.ui5

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.license.LicenseIcons

@Composable
internal fun AnimatedVisibilityScope.ForumCard(topPadding: Dp, onClick: () -> Unit, subtitle: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topPadding)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.DarkGray.copy(alpha = 0.24f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        LicenseIcons.Icon(LicenseIcons.Notice)
        Spacer(Modifier.width(10.dp))
        // A null subtitle renders as empty text. weight(1f) gives the text the space left between
        // the icon and the chevron, and longer text is cut with an ellipsis after two lines.
        Text(
            text = subtitle ?: "",
            modifier = Modifier.weight(1f),
            color = Color.LightGray,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Text(text = "\u203A", modifier = Modifier.padding(start = 8.dp), color = Color.LightGray, fontSize = 16.sp)
    }
}
