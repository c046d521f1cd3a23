package app.proxy.badge

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.calreza.chute.R

/** The text style of the Pro badge beside a row title of [fontSize]. */
@Composable
fun badgeStyle(fontSize: TextUnit): TextStyle =
    TextStyle(fontSize = fontSize * 0.7f, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimary)

/** The Pro badge on features that need the licence. */
@Composable
fun BadgeChip(style: TextStyle, modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.lic_status_pro),
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.primary)
            .padding(horizontal = 5.dp, vertical = 1.dp),
        style = style,
    )
}
