/*
 * Packs many small zero-argument callbacks into one class. The constructor fixes a case id and a
 * payload, and each invoke call switches on the id, casts the payload to the type that case
 * expects, and runs that action. Results are Unit for side effects, or a value such as a Boolean,
 * a new object or a file. Ids 0 to 28 have their own branches, and every other id takes the final
 * frame counter branch. A payload of the wrong type for its id fails with ClassCastException at
 * the cast.
 */
package app.functions

import actions.DeferredAction
import adapters.TypeAdapter
import android.os.Trace
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import async.CoroutineBuilders
import async.TaskHandle
import files.FileSupplier
import frames.FrameCounter
import gestures.ScrollPosition
import imaging.ImageSource
import ime.ImeController
import ime.ImeSession
import input.InputState
import input.PositionSnapshot
import invalidation.InvalidationQueue
import invalidation.QueueEntry
import java.io.File
import java.util.HashSet
import kotlin.jvm.internal.Lambda
import layers.LayerNode
import lifecycle.StateStore
import menu.MenuItemNode
import menu.MenuNode
import node.ElementNode
import node.NodeCoordinator
import node.NodeInvalidation
import node.UiNode
import platform.PendingHolder
import platform.ScopeHolder
import popup.PopupWindowView
import positioning.PositionDispatcher
import resources.Resource
import selection.SelectableNode
import storage.FileRegistry
import styling.TextStyleSpec
import toggle.ToggleState
import toggle.ToggleableNode
import types.SerialType
import ui.ModifierNode
import units.DensityScope
import units.PackedSize
import units.SizeSource
import util.ResourceHelpers
import vectors.VectorView

@Suppress(
    "UNCHECKED_CAST", "UNUSED_PARAMETER", "RemoveRedundantQualifierName",
    "FunctionName", "ClassName"
)
class TaskDispatcher(@JvmField val caseId: Int, @JvmField val payload:
Any?) : Lambda<Any?>(0), Function0<Any?> {

    override fun invoke(): Any? {
        when (caseId) {
            0 -> {
                // Case 0 touches the slot table and may request a remeasure only when the root's
                // current child count differs from lastChildCount.
                val state = (payload as LayoutHost).layoutState()
                val root = state.root
                val childCount = (root.children() as VectorView).vector.size
                if (state.lastChildCount != childCount) {
                    val slots = state.slots
                    val values = slots.values
                    val metadata = slots.metadata
                    // Each metadata Long covers eight slots, with word i mapping to values i*8 to
                    // i*8+7. A two-word array gives lastIndex 0, and an empty or one-word array
                    // skips the scan.
                    val lastIndex = metadata.size - 2
                    // mark every occupied slot of the table as dirty
                    if (lastIndex >= 0) {
                        var i = 0
                        while (true) {
                            var word = metadata[i]
                            // A word is skipped only when every one of its bytes has the high bit
                            // set and the lowest bit clear; any other word is walked byte by byte.
                            if ((word.inv() shl 7 and word and -0x7f7f7f7f7f7f7f80L) != -9187201950435737472L) {
                                // count is 8 for each word before lastIndex and 7 for the word at
                                // lastIndex. With lastIndex 2, i = 0 gives (-2).inv() = 1 with
                                // sign bit 0, while i = 2 gives 0.inv() = -1 with sign bit 1.
                                val count = 8 - ((i - lastIndex).inv() ushr 31)
                                for (j in 0 until count) {
                                    // A byte below 128 marks its slot as occupied, so that slot's
                                    // value is flagged dirty. The word is then shifted right by
                                    // one byte to reach the next slot.
                                    if ((0xffL and word) < 128L) {
                                        (values[(i shl 3) + j] as SlotState).dirty = true
                                    }
                                    word = word shr 8
                                }
                                // Only the word at lastIndex has count 7, so this break ends a
                                // scan that just walked it; a skipped final word ends at the i ==
                                // lastIndex check instead.
                                if (count != 8) {
                                    break
                                }
                            }
                            if (i == lastIndex) {
                                break
                            }
                            i++
                        }
                    }
                    // A remeasure of the root is requested only when it has no layout already
                    // pending.
                    if (!root.isLayoutPending()) {
                        UiNode.requestRemeasure(root, false, 7)
                    }
                }
                return Unit }
            1 -> { return payload as ImageSource }
            2 -> {
                // Case 2 drains the queue. Layout nodes and element nodes are paired by index with
                // their QueueEntry lists. Because the set handed to invalidate is a HashSet, each
                // node it holds is refreshed once at the end, even if several entries touched it.
                val queue = payload as InvalidationQueue
                val nodeEntries = queue.nodeEntries
                val nodes = queue.nodes
                val layoutEntries = queue.layoutEntries
                // The scheduled flag is cleared before any entry is processed.
                queue.scheduled = false
                val set = HashSet<ElementNode>()
                val layoutNodes = queue.layoutNodes
                val layoutContent = layoutNodes.content
                val layoutSize = layoutNodes.size
                for (i in 0 until layoutSize) {
                    val layoutNode = layoutContent[i] as UiNode
                    val entry = layoutEntries.content[i] as QueueEntry
                    val head = layoutNode.chain.head as ModifierNode
                    // An entry whose head modifier is detached is skipped, but the clear below
                    // still drops it.
                    if (head.isAttached) {
                        InvalidationQueue.invalidate(head, entry, set)
                    }
                }
                // Each node list is cleared together with its entry list, so index i still pairs a
                // node with its entry on the next drain.
                layoutNodes.clear()
                layoutEntries.clear()
                val nodeContent = nodes.content
                val nodeSize = nodes.size
                for (i in 0 until nodeSize) {
                    val modifierNode: ModifierNode = nodeContent[i] as ElementNode
                    val entry = nodeEntries.content[i] as QueueEntry
                    if (modifierNode.isAttached) {
                        InvalidationQueue.invalidate(modifierNode, entry, set)
                    }
                }
                nodes.clear()
                nodeEntries.clear()
                for (elementNode in set) {
                    elementNode.refresh()
                }
                return Unit }
            3 -> {
                val node = payload as SelectableNode
                // Case 3 does not change value itself; it passes the negated value to
                // onValueChange.
                node.onValueChange.invoke(!node.value)
                return Unit }
            4 -> {
                val delegate = (payload as UiNode).delegate
                // The measure pass is always marked dirty, and the lookahead pass is marked too
                // when one exists.
                delegate.measurePass.dirty = true
                val lookahead = delegate.lookaheadPass
                if (lookahead != null) {
                    lookahead.dirty = true
                }
                return Unit }
            5 -> {
                val block = payload as Function1<Any?, *>
                val scope = NodeCoordinator.sharedLayerScope
                // The outline is built from the scope's shape, size, layout direction and density
                // as they stand after the block has run.
                block.invoke(scope)
                scope.outline = scope.shape.createOutline(scope.size, scope.layoutDirection, scope.density)
                return Unit }
            6 -> {
                CoroutineBuilders.cancel((payload as ScopeHolder).scope, null)
                return Unit }
            7 -> {
                (payload as PendingHolder).pending = null
                return Unit }
            8 -> {
                val view = payload as PopupWindowView
                val coordinates = PopupWindowView.parentCoordinates(view)
                // Returns true only when parent coordinates exist and are attached and a popup
                // content size is known.
                return (if (coordinates == null || !coordinates.isAttached()) null else coordinates) != null &&
                        view.popupContentSize != null }
            9 -> {
                (payload as DeferredAction).invoke()
                return Unit }
            // Returns an all-null TypeAdapter array of the same length as the SerialType array.
            10 -> { return arrayOfNulls<TypeAdapter>((payload as Array<SerialType>).size) }
            11 -> { return payload as TextStyleSpec }
            12 -> {
                ResourceHelpers.release(payload as Resource)
                return Unit }
            13 -> { return (payload as InputState).current() }
            14 -> { return PositionSnapshot(payload as ScrollPosition, 0.0f) }
            15 -> {
                val size = (payload as SizeSource).currentSize()
                return PackedSize(size) }
            16 -> {
                // The input method service is looked up through the controller view's context; the
                // non-null cast throws if it comes back null.
                val systemService = ((payload as ImeController).view as View).context.getSystemService("input_method")
                return systemService as InputMethodManager }
            // The connection is created with fullEditor set to false.
            17 -> { return BaseInputConnection((payload as ImeSession).view, false) }
            18 -> {
                val node = payload as MenuNode
                // Cases 18 and 19 clear pendingState, then invalidate semantics, layer and draw
                // for the node, in that order, and return true.
                node.pendingState = null
                NodeInvalidation.invalidateSemantics(node)
                NodeInvalidation.invalidateLayer(node)
                NodeInvalidation.invalidateDraw(node)
                return true }
            19 -> {
                val node = payload as MenuItemNode
                node.pendingState = null
                NodeInvalidation.invalidateSemantics(node)
                NodeInvalidation.invalidateLayer(node)
                NodeInvalidation.invalidateDraw(node)
                return true }
            20 -> {
                (payload as LayerNode).update()
                return Unit }
            21 -> { return (payload as StateStore).snapshot() }
            22 -> {
                val dispatcher = payload as PositionDispatcher
                // pendingCallback is cleared before dispatch, and the trace section is closed in
                // finally even if dispatch throws.
                dispatcher.pendingCallback = null
                Trace.beginSection("OnPositionedDispatch")
                try {
                    dispatcher.dispatch()
                } finally {
                    Trace.endSection()
                }
                return Unit }
            23 -> {
                val lock = FileRegistry.lock
                val file = payload as File
                // The file's absolute path is removed from activeFiles only while
                // FileRegistry.lock is held.
                synchronized(lock) {
                    FileRegistry.activeFiles.remove(file.absolutePath)
                }
                return Unit }
            24 -> {
                (payload as TaskHandle).release()
                return Unit }
            25 -> {
                val checked = (payload as ToggleState).checked
                // Flips the checked state; the stored value must be a Boolean or the cast fails.
                checked.value = !(checked.value as Boolean)
                return Unit }
            26 -> {
                NodeInvalidation.invalidateDraw(payload as ToggleableNode)
                return Unit }
            // Converts a fixed amount to pixels through the payload's density scope.
            27 -> { return (payload as DensityScope).toPx(125) }
            28 -> {
                val file = (payload as FileSupplier).invoke() as File
                val name = file.name
                // Accepts only a file whose text after the last dot is exactly preferences_pb. A
                // name with no dot yields an empty extension, and check then throws
                // IllegalStateException with the message below.
                check(name.substringAfterLast('.', "") == "preferences_pb") {
                    "File extension for file: " + file +
                            " does not match required extension for Preferences file: preferences_pb"
                }
                return file.absoluteFile }
            else -> {
                val counter = payload as FrameCounter
                val lastFrame = counter.lastFrame
                val frameState = counter.frameState
                // The frame state advances by one only while it still equals lastFrame: lastFrame
                // 5 with current 5 gives 6, while a current of 6 is left alone.
                if (lastFrame == frameState.current()) {
                    frameState.update(frameState.current() + 1)
                }
                return Unit } } }
}
