/*
 * Wires drag gestures for one list item: four callback objects, all built from the item's index
 * and the shared offset and size states, are handed to detectDragGestures as its start, end,
 * cancel and per-move handlers. The offset and size states are passed to several of them, so what
 * one callback writes, the others read.
 */
package app.settings

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.state.ListState
import kotlin.jvm.functions.Function2

/**
 * A [androidx.compose.ui.input.pointer.PointerInputEventHandler] that handles drag gestures on an item of a list.
 */
class DraggablePointerHandler(
    val threshold: Float,
    val index: Int,
    val onDrag: Function2<Any?, Any?, Any?>,
    val density: ListState,
    val keys: MutableList<Any?>,
    val offsetState: MutableState<Any?>,
    val sizeState: MutableState<Any?>,
) : PointerInputEventHandler {

    /**
     * The callbacks are built again on each call, so they always capture the handler's current
     * fields.
     */
    override suspend fun PointerInputScope.invoke() {
        val dragStart = LayerAlphaUpdater(index, offsetState, sizeState, 1)
        // This object gets the threshold, the onDrag callback, the list state and the keys, and it
        // is wired to onDragEnd rather than to the per-move handler.
        val dragProximity = AverageAdjuster(threshold, index, onDrag, density, keys, sizeState, offsetState)
        val offsetReset = FilterToggleAction(offsetState, 0, sizeState)
        val dragCancel = SettingsScreenLambda(sizeState, 2)

        // detectDragGestures keeps listening until the pointer input scope is cancelled, and it
        // calls these handlers once per gesture.
        detectDragGestures(
            onDragStart = dragStart,
            onDragEnd = dragProximity,
            onDragCancel = dragCancel,
            onDrag = offsetReset,
        )
    }
}
