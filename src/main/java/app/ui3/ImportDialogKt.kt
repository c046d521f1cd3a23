/*
 * Shows an imported WireGuard configuration in a simple alert dialog, and provides a down-arrow
 * vector icon that is built once and then reused. The dialog's only button and a dismiss from
 * outside both call the same callback. The icon getter fills a file-level cache on its first read.
 */
package app.ui3

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.binding.WireGuardImport

@Composable
internal fun ImportDialog(
    imported: WireGuardImport,
    onDismiss: () -> Unit
) {
    val resources = LocalContext.current.resources
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.ok))
            }
        },
        title = { Text(resources.getString(android.R.string.dialog_alert_title)) },
        text = { Text(imported.toString()) }
    )
}
/**
 * Stays null until the first read of keyboardArrowDown; after that, every read returns this same
 * instance.
 */
private var cachedKeyboardArrowDown: ImageVector? = null

internal val keyboardArrowDown: ImageVector
    get() {
        cachedKeyboardArrowDown?.let { return it }

        // Built on a 24 by 24 viewport, so the path coordinates map one to one onto the 24dp
        // default size.
        val icon = ImageVector.Builder(
            name = "Filled.KeyboardArrowDown",
            defaultWidth = 24.0.dp,
            defaultHeight = 24.0.dp,
            viewportWidth = 24.0f,
            viewportHeight = 24.0f,
        ).apply {
            path(
                fill = SolidColor(Color.Black),
                fillAlpha = 1.0f,
                stroke = null,
                strokeAlpha = 1.0f,
                strokeLineWidth = 1.0f,
                strokeLineCap = StrokeCap.Butt,
                strokeLineJoin = StrokeJoin.Miter,
                strokeLineMiter = 1.0f,
                pathFillType = PathFillType.NonZero
            ) {
                moveTo(7.41f, 8.59f)
                lineTo(12.0f, 13.17f)
                lineToRelative(4.59f, -4.58f)
                lineTo(18.0f, 10.0f)
                lineToRelative(-6.0f, 6.0f)
                lineToRelative(-6.0f, -6.0f)
                lineToRelative(1.41f, -1.41f)
                close()
            }
        }.build()

        // Stored before returning so later reads skip the builder entirely.
        cachedKeyboardArrowDown = icon
        return icon
    }
