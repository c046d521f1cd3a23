/*
 * Region is an abstract holder whose integer type decides what the value field carries and which
 * helpers apply. Type 1 starts with a list, type 2 with nothing, type 5 holds a ServiceHost for
 * worker checks, type 6 holds a ViewOperation for state comparison, and other plain types get a
 * map used as a compute cache. Each helper casts value to the kind it expects, so calling one on a
 * Region of another type fails with a ClassCastException.
 */
package app.layout

import android.content.Context
import android.view.View

import app.diagnostics2.EventLog
import app.diagnostics2.ServiceHost
import app.diagnostics2.ServiceScope
import app.diagnostics2.Worker

import app.vpn.FlagProvider

import checks.Checks

import codec.Frame
import codec.Header

import output.Sink

import time.TimeSource

import transitions.ViewOperation

import tree.SourceLeaf
import tree.SourceNode

abstract class Region : ServiceScope {
    @JvmField
    val type: Int

    @JvmField
    var value: Any? = null

    constructor(type: Int, value: Any?) {
        this.type = type
        this.value = value
    }

    constructor(type: Int) {
        this.type = type
        when (type) {
            // Any type other than 1 or 2 passed here gets an empty HashMap, which is what
            // getOrCompute expects to find in value.
            1 -> value = ArrayList<Any?>()
            // Type 2 leaves the value unset
            2 -> {}
            else -> value = HashMap<Any?, Any?>()
        }
    }

    constructor(host: ServiceHost) {
        type = 5
        Checks.notNull(host)
        value = host
    }

    constructor(operation: ViewOperation) {
        type = 6
        value = operation
    }

    /**
     * None of the ServiceScope accessors has a backing value here; each one throws
     * NullPointerException when called.
     */
    override fun flags(): FlagProvider {
        throw NullPointerException()
    }

    override fun eventLog(): EventLog {
        throw NullPointerException()
    }

    override fun timeSource(): TimeSource {
        throw NullPointerException()
    }

    override fun worker(): Worker {
        throw NullPointerException()
    }

    override fun context(): Context {
        throw NullPointerException()
    }

    abstract fun execute()

    abstract fun compute(key: Any?): Any?

    // Searches the node's children recursively for the target; a node without children matches anything.
    open fun contains(node: SourceNode, target: Any?): Boolean {
        val children = node.children ?: return true
        val size = children.size
        for (i in 0 until size) {
            val child = children[i]
            if (child is SourceLeaf) {
                if (child != target) {
                    continue
                }
            } else {
                if (child !is SourceNode) {
                    throw IllegalStateException("Unexpected child source info $child")
                }
                // A nested node counts as a match when its own subtree does, so a child node whose
                // children are null makes the outer call return true whatever the target is.
                if (!contains(child, target)) {
                    continue
                }
            }
            return true
        }
        return false
    }

    open fun getOrCompute(key: Any?): Any? {
        val cache = value as HashMap<Any?, Any?>
        // The lock also covers compute, so concurrent callers wait and each key is computed at
        // most once; testing containsKey rather than null lets a null result be cached too.
        synchronized(cache) {
            if (!cache.containsKey(key)) {
                val created = compute(key)
                cache.put(key, created)
                return created
            }
            return cache.get(key)
        }
    }

    abstract fun start(index: Int): Int

    abstract fun end(index: Int): Int

    abstract fun count(): Int

    // Compares the view's current state code with the operation's expected one.
    open fun isInExpectedState(): Boolean {
        val operation = value as ViewOperation
        val view = operation.owner.view
        val state: Int
        if (view != null) {
            // A visible view with zero alpha counts as invisible (4); otherwise the code comes
            // from visibility: 2 visible, 4 invisible, 3 gone, and a missing view gives 0.
            if (view.alpha != 0f || view.visibility != View.VISIBLE) {
                state = when (val visibility = view.visibility) {
                    View.VISIBLE -> 2
                    View.INVISIBLE -> 4
                    View.GONE -> 3
                    else -> throw IllegalArgumentException("Unknown visibility $visibility")
                }
            } else {
                state = 4
            }
        } else {
            state = 0
        }
        val expected = operation.expectedState
        // States match when equal or when neither is the visible code 2, so gone (3) against
        // expected 4 is true, but visible (2) against 4 is false.
        return state == expected || state != 2 && expected != 2
    }

    abstract fun parse(header: Header, data: ByteArray): Frame

    open fun visit(node: SourceNode, target: Any?) {}

    abstract fun write(frame: Frame, sink: Sink)

    abstract fun size(frame: Frame): Int

    abstract fun lowerBound(first: Int, second: Int): Int

    abstract fun upperBound(first: Int, second: Int): Int

    override fun toString(): String {
        return when (type) {
            2 -> {
                val builder = StringBuilder("Region: \n")
                var i = 0
                // With count() of 2 and ranges 0-5 and 7-9 this builds "Region: \n 0: (0-5) 1:
                // (7-9)".
                while (i < count()) {
                    builder.append(" $i: (${start(i)}-${end(i)})")
                    i++
                }
                builder.toString()
            }
            else -> super.toString()
        }
    }

    open fun checkWorker() {
        val worker = (value as ServiceHost).worker
        // The worker must pass the initialization check before check is called on it.
        ServiceHost.requireInitialized(worker)
        worker.check()
    }
}
