/*
 * Serves as a base for holders whose single data field holds a different object depending on the
 * constructor: a PendingOperation, a ServiceRoot, any value, or a new map or list chosen by token.
 * Each method casts data to the type it needs. GetOrCreate works only with the map,
 * matchesFinalState only with a PendingOperation and checkOnWorker only with a ServiceRoot.
 * Subclasses supply create, parse, write and sizeOf.
 */
package transition

import android.content.Context
import android.view.View
import checks.Guard
import codec.Message
import codec.Schema
import config.Defaults
import fragments.PendingOperation
import runtime.SlotAnchor
import runtime.SourceInfoGroup
import services.EventLog
import services.ServiceHost
import services.ServiceRoot
import services.WorkerThread
import timing.TimeSource
import java.util.ArrayList
import java.util.HashMap

abstract class EffectHolder : ServiceHost {

    val data: Any?

    constructor(operation: PendingOperation) {
        this.data = operation
    }
    constructor(o: Any?) {
        this.data = o
    }

    constructor(token: Int) {
        // Token 5 yields a HashMap, the form getOrCreate needs; any other token yields an
        // ArrayList.
        this.data = when (token) {
            5 -> HashMap<Any?, Any?>()
            else -> ArrayList<Any?>()
        }
    }

    override fun timeSource(): TimeSource
    {
        throw NullPointerException()
    }

    override fun eventLog(): EventLog
    {
        throw NullPointerException()
    }

    override fun defaults(): Defaults
    {
        throw NullPointerException()
    }

    override fun worker(): WorkerThread
    {
        throw NullPointerException()
    }

    override fun context(): Context
    {
        throw NullPointerException()
    }

    constructor(root: ServiceRoot)
    {
        // A null root is rejected before it is stored, because checkOnWorker reads it back.
        Guard.notNull(root)
        data = root
    }

    abstract fun create(key: Any?): Any?

    // A group without child list counts as containing every anchor.
    open fun containsAnchor(group: SourceInfoGroup, anchor: Any?): Boolean
    {
        val children = group.children
        if (children == null)
            return true

        val count = children.size
        // Searches depth first: nested groups are searched recursively, and the first match
        // returns at once.
        for (i in 0 until count)
        {
            val child = children[i]
            if (child is SlotAnchor)
            {
                if (child == anchor)
                    return true
            }
            else if (child is SourceInfoGroup)
            {
                if (containsAnchor(child, anchor))
                    return true
            }
            else
            {
                // Children may only be anchors or groups; anything else stops the search with an
                // exception.
                throw IllegalStateException("Unexpected child source info $child")
            }
        }
        return false
    }

    open fun getOrCreate(o: Any?): Any? {
        // The check and the insert happen under one lock on the map, so concurrent callers asking
        // for the same missing key get a single created value.
        synchronized(data as HashMap<*, *>) {
            val hashMap = data as HashMap<Any?, Any?>
            // Uses containsKey rather than a null check, so a stored null is returned as it is
            // instead of being created again.
            if (!hashMap.containsKey(o)) {
                val token = create(o)
                hashMap[o] = token
                return token
            }
            return hashMap[o]
        }
    }

    // Compares the state the view is in now with the operation's final state.
    open fun matchesFinalState(): Boolean {
        val operation = data as PendingOperation
        val view: View? = operation.fragment.view
        // 0 means no view, 2 visible, 3 gone and 4 invisible; the result is compared with the
        // operation's finalState.
        val state: Int
        if (view != null) {
            if (view.alpha == 0.0f && view.visibility == View.VISIBLE) {
                // a fully transparent view counts as invisible
                state = 4
            } else {
                val visibility = view.visibility
                state = when (visibility) {
                    View.VISIBLE -> 2
                    View.INVISIBLE -> 4
                    View.GONE -> 3
                    else -> throw IllegalArgumentException("Unknown visibility $visibility")
                }
            }
        } else {
            state = 0
        }
        val finalState = operation.finalState
        // True on an exact match, or when neither side is 2 (visible). For example, a gone view
        // (3) matches a final state of 4.
        return state == finalState || state != 2 && finalState != 2
    }

    abstract fun parse(schema: Schema, bytes: ByteArray): Message
    open fun visitGroup(group: SourceInfoGroup?, anchor: Any?) {}

    abstract fun write(message: Message, output: Output)
    abstract fun sizeOf(message: Message): Int
    open fun checkOnWorker() {
        val worker = (data as ServiceRoot).worker
        // The worker must be initialized before the thread check runs on it.
        ServiceRoot.requireInitialized(worker)

        worker.checkOnThread()
    }
}
