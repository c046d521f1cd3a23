/*
 * Provides a selectable app row and a group of license feature rows. AppCard places a circular
 * icon, the name, the package name and an optional system-app tag beside a checkbox.
 * InfoFeatureGroup renders each feature through the activity's row renderer, using resolved
 * strings and a colour chosen by card type.
 */
package app.ui5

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
import app.license.LicenseFeature
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

@Composable
internal fun ColumnScope.AppCard(checked: Boolean, onClick: () -> Unit, primaryApp: AppInfo) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            modifier = Modifier.size(52.dp).clip(CircleShape),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            AppIcon(primaryApp)
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column all the width between the icon and the checkbox. Long
        // names are then ellipsized instead of pushing the checkbox off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = primaryApp.appName,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = primaryApp.packageName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall
            )
            if (primaryApp.isSystemApp) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.applist_system_app),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // The checkbox ignores the value it reports and just calls onClick. The caller owns the
        // toggle, and checked only reflects the state passed in.
        Checkbox(checked = checked, onCheckedChange = { onClick() })
    }
}

@Composable
internal fun ColumnScope.InfoFeatureGroup(features: List<LicenseFeature>, activity: LicenseActivity, isSettingsCard: Boolean) {
    features.forEachIndexed { index, feature ->
        activity.renderInfoRow(
            title = stringResource(feature.titleRes),
            subtitle = stringResource(feature.descriptionRes),
            iconRes = feature.iconRes,
            color = Color(feature.color.let { p -> if (isSettingsCard) p.alternate else p.regular }),
            showDivider = index != features.lastIndex
        )
    }
}
