/*
 * A single callable whose behaviour is chosen by kind, and the roles of first and second change
 * with that kind. Kind 0 builds a ValueIterator under a new id and kind 1 removes a pending call
 * from a waiter registry. The other kinds set a flag when a session is running and otherwise pass
 * the session on.
 */
package app.state

import app.coroutines.PendingCall
import app.runtime.TypeScale
import app.session.SessionInfo
import app.waiting.WaiterRegistry

class ActionHandler(
    val first: Any?,
    val kind: Int,
    val second: Any?,
) : (Any?) -> Any {
    /**
     * This constructor fixes kind 2, with second as the TypeScale and first as the fallback
     * callback.
     */
    constructor(
        second: TypeScale,
        first: (Any?) -> Unit,
    ) : this(first, 2, second)

    override fun invoke(value: Any?): Any = when (kind) {
        0 -> {
            val invalid = value as IdSet
            // The id is taken and bumped under the global lock, so if nextId is 7 this iterator
            // gets 7 and the next caller gets 8.
            val generation =
                synchronized(SnapshotGlobals.lock) {
                    val nextGeneration = SnapshotGlobals.nextId
                    SnapshotGlobals.nextId = nextGeneration + 1
                    nextGeneration
                }
            ValueIterator(
                generation,
                invalid,
                first as (Any?) -> Unit,
                second as (Any?) -> Unit,
            )
        }

        1 -> {
            val registry = first as WaiterRegistry
            val pendingRequest = second as PendingCall
            synchronized(registry.lock) {
                registry.waiters.remove(pendingRequest)
            }
            Unit
        }

        2 -> {
            val session = value as SessionInfo
            if (session.status == "running") {
                (second as TypeScale).setValue(true)
            } else {
                (first as (Any?) -> Unit).invoke(session)
            }
            Unit
        }

        else -> {
            val session = value as SessionInfo
            if (session.status == "running") {
                (first as TypeScale).setValue(true)
            } else {
                (second as TypeScale).setValue(session)
            }
            Unit
        }
    }
}
