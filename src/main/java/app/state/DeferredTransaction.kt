/*
 * A nested snapshot that tells its parent ValueIterator when it opens and closes, and on commit
 * folds its changes, ids and pins into that parent. The deactivated flag makes sure the parent
 * gets onChildClosed only once, whether dispose or a successful commit comes first.
 */
package app.state

class DeferredTransaction(
    snapshotId: Long,
    invalid: IdSet,
    firstCallback: (Any?) -> Unit,
    secondCallback: (Any?) -> Unit,
    val parent: ValueIterator,
) : ValueIterator(
        snapshotId,
        invalid,
        firstCallback,
        secondCallback,
    ) {
    var deactivated: Boolean = false

    init {
        parent.onChildOpened()
    }

    override fun dispose() {
        if (!disposed) {
            super.dispose()
            if (!deactivated) {
                deactivated = true
                parent.onChildClosed()
            }
        }
    }

    // Merges this state into the parent under the global lock.
    override fun commitTransaction(): BlockCallable {
        // A parent that is already applied or disposed cannot take the changes, so a DetailEntry2
        // result is returned and nothing is merged.
        if (parent.applied || parent.disposed) {
            return DetailEntry2()
        }

        val commitBlock = modified
        val oldValue = snapshotId
        val conflicts =
            if (commitBlock != null) {
                // Merges are computed before the lock is taken and then passed to applyChanges
                // along with the parent's current id.
                SnapshotGlobals.optimisticMerges(parent.currentId(), this, parent.invalidSet())
            } else {
                null
            }

        synchronized(SnapshotGlobals.lock) {
            SnapshotGlobals.validateOpen(this)
            if (commitBlock != null && commitBlock.size != 0) {
                val result = applyChanges(parent.currentId(), commitBlock, conflicts, parent.invalidSet())
                // A failed apply returns at once, before applied is set or the parent is notified.
                if (result != ApplySuccess) {
                    return result
                }
                val nestedTrackedRead = parent.modifiedSet()
                if (nestedTrackedRead != null) {
                    nestedTrackedRead.addAll(commitBlock)
                } else {
                    // When the parent has no set, this set itself is handed over and the local
                    // reference is cleared, so the two never share it.
                    parent.setModifiedSet(commitBlock)
                    modified = null
                }
            } else {
                closeLocked()
            }

            if (parent.currentId() < oldValue) {
                parent.advance()
            }

            // The parent stops treating this snapshot's id and its earlier ids as invalid, and
            // records this id as a previous one.
            parent.setInvalidSet(parent.invalidSet().clear(oldValue).andNot(previousIds))
            parent.recordPreviousId(oldValue)

            val changedPath = pinHandle
            // The handle moves to the parent: with parent pins [3, 5] and handle 9 the parent gets
            // [3, 5, 9], and -1 marks that this snapshot no longer holds one.
            pinHandle = -1
            if (changedPath >= 0) {
                val oldChanges = parent.pinnedIds
                val newChanges = oldChanges.copyOf(oldChanges.size + 1)
                newChanges[newChanges.size - 1] = changedPath
                parent.pinnedIds = newChanges
            }

            synchronized(SnapshotGlobals.lock) {
                parent.previousIds = parent.previousIds.or(previousIds)
            }
            if (pinnedIds.isNotEmpty()) {
                val parentState = parent
                val changes = pinnedIds
                parentState.pinnedIds =
                    if (parentState.pinnedIds.isNotEmpty()) {
                        parentState.pinnedIds + changes
                    } else {
                        changes
                    }
            }
        }

        applied = true
        if (!deactivated) {
            deactivated = true
            parent.onChildClosed()
        }

        return ApplySuccess
    }
}
