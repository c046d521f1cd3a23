/*
 * Provides a warning icon that is built once on first read, and a mock-rule list screen that
 * passes its rules and every callback straight to ListEditor.
 */
package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.settings.ListEditor
import com.calreza.chute.R

/**
 * Cache for warningIcon: the getter builds the vector on first read, stores it here, and returns
 * the stored instance afterwards.
 */
private var cachedWarningIcon: androidx.compose.ui.graphics.vector.ImageVector? = null
internal val warningIcon: androidx.compose.ui.graphics.vector.ImageVector
    get() {
        cachedWarningIcon?.let { return it }
        return ImageVector.Builder(
            name = "Filled.Warning",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = false,
        ).apply {
            // Draws a triangle with corners (1,21), (23,21) and (12,2) on the 24-unit viewport. In
            // the same filled path it then draws a 2×2 square over x 11–13, y 16–18 and a 2×4 bar
            // over x 11–13, y 10–14.
            path(fill = SolidColor(Color.Black)) {
                moveTo(1f, 21f)
                horizontalLineToRelative(22f)
                lineTo(12f, 2f)
                lineTo(1f, 21f)
                close()
                moveTo(13f, 18f)
                horizontalLineToRelative(-2f)
                verticalLineToRelative(-2f)
                horizontalLineToRelative(2f)
                verticalLineToRelative(2f)
                close()
                moveTo(13f, 14f)
                horizontalLineToRelative(-2f)
                verticalLineToRelative(-4f)
                horizontalLineToRelative(2f)
                verticalLineToRelative(4f)
                close()
            }
        }.build().also { cachedWarningIcon = it }
    }


@Composable
internal fun MockRulesScreen(
    rules: List<MockRule>,
    onAdd: () -> Unit,
    onEdit: (MockRule) -> Unit,
    onDelete: (MockRule) -> Unit,
    onDuplicate: (MockRule) -> Unit,
    onReorder: (Int, Int) -> Unit,
) {
    // The title and the empty-list hint come from string resources; the rules and all five
    // callbacks are forwarded unchanged.
    ListEditor(
        title = stringResource(R.string.el_screen_mock),
        items = rules,
        emptyHint = stringResource(R.string.el_no_mock_rules),
        onAdd = onAdd,
        onEdit = onEdit,
        onDelete = onDelete,
        onReorder = onReorder,
        onDuplicate = onDuplicate,
    )
}
