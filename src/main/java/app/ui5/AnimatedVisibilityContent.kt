/*
 * Renders ExpandedContent inside an AnimatedVisibility scope, passing a Modifier derived from the
 * progress value and the shared mutable content slot.
 */
package app.ui5

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.d
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import app.support.ExpandedContent

@Composable
private fun AnimatedVisibilityScope.AnimatedVisibilityContent(
    progress: Float,
    content: MutableState<(() -> Unit)?>,
) {
    ExpandedContent(d.e(d.c(Modifier, 1f), progress), content)
}
