/*
 * Packs several small callbacks into a single Function1 type, chosen by an integer kind. The kinds
 * cover saving a snapshot state's value, creating an observed-state entry with a fresh id,
 * resuming a continuation, passing a time converted to milliseconds, and setting a toggle's
 * enabled flag.
 */
package state

import coroutines.CancellableContinuation

import runtime.MutableState
import runtime.MutationPolicy
import runtime.SavedStateValue

import snapshots.IdSet
import snapshots.SnapshotState
import snapshots.StateIdCounter
import snapshots.StateObservedEntry

import ui.ToggleTarget

import kotlin.coroutines.resume

/**
 * Holds one of several small functions; [kind] selects the one that [invoke] runs on [payload].
 */
class DispatchFunction(val kind: Int, var payload: Any?) : Function1<Any?, Any?> {

    /**
     * Kind 4 falls into the else branch. With a null payload, invoke only returns Unit.
     */
    constructor() : this(4, null)

    constructor(block: Function1<Long, Any?>) : this(kind = 3, payload = block)

    override fun invoke(x: Any?): Any? = when (kind) {
        0 -> {
            val state = x as MutableState
            require(state is SnapshotState)
            // A null state value is kept as null and the saver is not called.
            val saved = if (state.value != null) (payload as StateSaver).save(state.value!!) else null
            val mutationPolicy = state.policy as MutationPolicy<Any?>
            SavedStateValue(saved, mutationPolicy)
        }

        1 -> {
            val context = x as IdSet
            val signature: Long
            // The lock gives concurrent callers distinct ids. For example, if nextId is 7, this
            // entry gets 7 and nextId is left at 8.
            synchronized(StateIdCounter.lock) {
                signature = StateIdCounter.nextId
                StateIdCounter.nextId = 1 + signature
            }
            StateObservedEntry(signature, context, payload as Function1<Any?, Any?>)
        }

        2 -> {
            val continuation = payload as CancellableContinuation<Unit>
            continuation.resume(Unit)
            Unit
        }

        3 -> {
            val nanos = x as Long
            val callback = payload
            val block = callback as Function1<Long, Any?>
            // Integer division truncates, so 16_666_667 ns reaches the block as 16 ms.
            block.invoke(nanos / 1_000_000L)
        }

        else -> {
            // Any argument that is not a Boolean makes this cast throw.
            val enabled = x as Boolean
            val policy = payload as ToggleTarget?
            if (policy != null) {
                policy.enabled = enabled
            }
            Unit
        }
    }
}
