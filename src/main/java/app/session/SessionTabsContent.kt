/*
 * Adds one lazy-list item per SessionInfo, each drawn by showSessionItem with two callbacks. Both
 * callbacks first clear deviceName2; one then forwards the item to deviceName, and the other
 * stores it in selected.
 */
package app.session

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.tunnel.SessionRecord
import app.util2.showSessionItem

fun LazyListScope.SessionTabsContent(
    state: List<SessionInfo>,
    deviceName: (SessionInfo) -> Unit,
    deviceName2: MutableState<SessionRecord?>,
    selected: MutableState<SessionInfo?>,
) {
    // The first callback is re-created when deviceName changes; the second is remembered once per
    // item and keeps its first captured states.
    items(state) { session ->
        showSessionItem(
            session,
            remember(deviceName) {
                { item: SessionInfo ->
                    deviceName2.value = null
                    deviceName(item)
                }
            },
            remember {
                { item: SessionInfo ->
                    deviceName2.value = null
                    selected.value = item
                }
            },
        )
    }
}
