/*
 * Attaches drag gesture detection to one reorderable item. The class keeps that item's index, its
 * row height, the list keys and the drag state objects it was given. It passes them on to separate
 * handler objects for drag start, end, cancel and movement, and never reads or writes any of that
 * state itself.
 */
package app.proxy.editor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import app.ui.ValueAction
import app.ui.ValueSetter

class ReorderDragHandler(
	private val itemHeight: Float,
	private val itemIndex: Int,
	private val onReorder: (Int, Int) -> Unit,
	private val dragOverId: SnapshotStateMap<Any?, Int?>,
	private val keys: List<Any>,
	private val draggingIndex: MutableState<Int?>,
	private val dragOffset: MutableState<Float>
) : PointerInputEventHandler {
	/**
	 * 拖拽手势：分别处理拖拽开始、结束、取消和移动，结束时的处理会收到 [onReorder] 回调。
	 */
	override suspend fun PointerInputScope.invoke() {
		// The integers 1, 2 and 20 are passed through as given; this class does not interpret
		// them.
		detectDragGestures(
			onDragStart = DragStateAction(itemIndex, draggingIndex, dragOffset, 1),
			onDragEnd = ReorderDragEnd(itemHeight, itemIndex, onReorder, dragOverId, keys, dragOffset, draggingIndex),
			onDragCancel = ValueAction(draggingIndex, 2, dragOffset),
			onDrag = ValueSetter(dragOffset, 20)
		)
	}
}
