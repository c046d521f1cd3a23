/*
 * Draws one of three settings-style blocks inside a column, chosen by kind. Kind 0 is an app row
 * with an icon, the name, the package name, a label for system apps and a checkbox. Kind 1 is a
 * single action button. Any other kind draws one key-value row per LayoutSpec. The dark flag means
 * something different for each kind: the checkbox state, the button emphasis, or which color a row
 * uses.
 */
package app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.diagnostics.AppInfo
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

@Composable
fun ColumnScope.SettingsSectionContent(
    kind: Int,
    dark: Boolean,
    callback: () -> Unit,
    activity: LicenseActivity,
    apps: List<LayoutSpec>,
    appInfo: AppInfo,
) {
    when (kind) {
        0 -> Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(52.dp).clip(CircleShape),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                AppIcon(appInfo)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column only the space left after the icon, spacer and
            // checkbox, so long names are cut with an ellipsis and do not push the checkbox out.
            Column(Modifier.weight(1f)) {
                Text(
                    text = appInfo.appName,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = appInfo.packageName,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The extra spacer and label are added only for system apps, so other rows are
                // shorter.
                if (appInfo.isSystemApp) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = stringResource(R.string.applist_system_app),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // The lambda ignores the new checked value and only calls callback, so the box changes
            // only when the caller passes a different dark.
            Checkbox(checked = dark, onCheckedChange = { callback() })
        }
        1 -> {
            val text = stringResource(R.string.lic_bind_account)
            // primary is the inverse of dark: when dark is true, the button is drawn as
            // non-primary.
            activity.renderActionButton(label = text, primary = !dark, outline = false, onClick = callback)
        }
        else -> apps.forEachIndexed { index, spec ->
            with(activity) {
                val left = stringResource(spec.left)
                // The value text comes from spec.top, while spec.right holds the light and dark
                // colors picked on the next line.
                val right = stringResource(spec.top)
                val primary = Color(if (dark) spec.right.dark else spec.right.light)
                // The last argument is true for every row except the final one. With three specs,
                // indices 0 and 1 pass true and index 2 passes false.
                renderKeyValueRow(left, right, spec.content, primary, index != apps.lastIndex)
            }
        }
    }
}
