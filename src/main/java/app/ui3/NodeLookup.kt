package app.ui3

import app.serialization.NullableValueSerializer
import app.serialization.ValueSerializer
import app.ui3.ModifierNode
import app.ui3.CoordinatorNode
import app.ui3.LayoutModifierNode
import app.ui3.MutableVector
import app.ui3.Track
import app.ui3.SortKey

object NodeLookup {

    /**
     * Walks the chain from head and returns the first CoordinatorNode reached through nodes whose
     * kindSet has bit 8. If none is reached, found stays null and the !! below throws.
     */
    fun findCoordinator(sortKey: SortKey, mergingEnabled: Boolean): Track {
        val head = sortKey.nodes.head as ModifierNode
        var found: ModifierNode? = null
        // If no node in the chain carries bit 8, the walk is skipped entirely.
        if (0 != head.aggregateChildKindSet and 8) {
            var node: ModifierNode? = head
            search@ while (node != null) {
                if (0 != node.kindSet and 8) {
                    var stack: MutableVector? = null
                    var outerNode: ModifierNode? = node
                    while (outerNode != null) {
                        if (outerNode is CoordinatorNode) {
                            found = outerNode
                            break@search
                        } else if (0 == outerNode.kindSet and 8 || outerNode !is LayoutModifierNode) {
                            outerNode = SortKeyHelpers.pop(stack)
                        } else {
                            // Scans the delegates of a LayoutModifierNode. A single matching
                            // delegate is followed directly with no allocation. Two or more are
                            // all pushed onto the stack and then popped in turn.
                            var result = outerNode.delegate
                            var count = 0
                            var pending: ModifierNode? = outerNode
                            while (result != null) {
                                if (0 != result.kindSet and 8) {
                                    count++
                                    if (count == 1) {
                                        pending = result
                                    } else {
                                        if (stack == null) {
                                            stack =
                                                MutableVector(arrayOfNulls(16))
                                        }
                                        // The first match waits in pending and is pushed only once
                                        // a second match shows a stack is needed.
                                        if (pending != null) {
                                            stack.add(pending)
                                            pending = null
                                        }
                                        stack.add(result)
                                    }
                                }
                                result = result.child
                            }
                            // With zero matches, pending is never reassigned, so the else branch
                            // pops the next queued node instead.
                            if (count == 1) {
                                outerNode = pending
                            } else {
                                outerNode = SortKeyHelpers.pop(stack)
                            }
                        }
                    }
                }
                // Stop once no descendant carries bit 8, since nothing further down can match.
                if (0 == node.aggregateChildKindSet and 8) break
                node = node.child
            }
        }
        val coordinator = found!!
        return Track(
            coordinator.node,
            mergingEnabled,
            sortKey,
            sortKey.configuration() ?: Track.Empty()
        )
    }

    /**
     * Returns an already-nullable serializer unchanged, so a serializer is never wrapped twice.
     */
    fun wrapIfNeeded(serializer: ValueSerializer): ValueSerializer {
        if (serializer.descriptor.isNullable) {
            return serializer
        }
        return NullableValueSerializer(serializer)
    }

    /**
     * Does the same walk as findCoordinator, but returns only a CoordinatorNode whose
     * shouldMergeDescendants() is true. Returns null when there is none.
     */
    fun findTargetNode(
        sortKey: SortKey,
    ): CoordinatorNode? {
        val head = sortKey.nodes.head as ModifierNode
        if (0 != head.aggregateChildKindSet and 8) {
            var node: ModifierNode? = head
            while (node != null) {
                if (0 != node.kindSet and 8) {
                    var stack: MutableVector? = null
                    var outerNode: ModifierNode? = node
                    while (outerNode != null) {
                        if (outerNode is CoordinatorNode) {
                            if (outerNode.shouldMergeDescendants()) {
                                return outerNode
                            }
                            // A non-merging coordinator does not end the search. The next queued
                            // branch is tried.
                            outerNode = SortKeyHelpers.pop(stack)
                        } else if (0 == outerNode.kindSet and 8 || outerNode !is LayoutModifierNode) {
                            outerNode = SortKeyHelpers.pop(stack)
                        } else {
                            var result = outerNode.delegate
                            var count = 0
                            var pending: ModifierNode? = outerNode
                            while (result != null) {
                                if (0 != result.kindSet and 8) {
                                    count++
                                    if (count == 1) {
                                        pending = result
                                    } else {
                                        if (stack == null) {
                                            stack =
                                                MutableVector(arrayOfNulls(16))
                                        }
                                        if (pending != null) {
                                            stack.add(pending)
                                            pending = null
                                        }
                                        stack.add(result)
                                    }
                                }
                                result = result.child
                            }
                            if (count == 1) {
                                outerNode = pending
                            } else {
                                outerNode = SortKeyHelpers.pop(stack)
                            }
                        }

                    }
                }
                if (0 == node.aggregateChildKindSet and 8) break
                node = node.child
            }
        }
        return null
    }
}
