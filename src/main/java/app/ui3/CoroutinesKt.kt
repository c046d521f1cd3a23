/*
 * Checks that a batch of work, together with work already stored, stays within the configured
 * limit for workers with content URI triggers, and builds or starts coroutine continuations from a
 * two-argument function. The check walks the node chain first and queries the database only when
 * the chain requests at least one such worker. Each coroutine helper wraps the completion
 * according to whether its context is EmptyCoroutineContext. The exception is a function that is
 * itself a BaseContinuationImpl, which builds its own continuation.
 */
package app.ui3

import androidx.work.impl.WorkDatabase
import app.background.Configuration
import app.background.impl.WorkNode
import app.coroutines.intrinsics.ContinuationWithContext
import app.coroutines.intrinsics.CoroutineImpl
import app.coroutines.intrinsics.RestrictedContinuationImpl
import app.coroutines.intrinsics.RestrictedSuspendLambda
import app.coroutines.jvm.BaseContinuationImpl
import app.coroutines.jvm.ContinuationImplBase
import app.query.PreparedQuery
import app.util.HashUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext

object CoroutinesKt {
    @JvmStatic
    fun validateContentUriTriggerWorkers(
        workDatabase: WorkDatabase,
        configuration: Configuration,
        root: WorkNode
    ) {
        // Nodes are popped from the end of this list, and each node's parents are pushed, so the
        // work items of the whole chain are counted.
        val arrayDeque = mutableListOf(root)
        var enqueuedCount = 0
        var requestedCount = 0
        while (!arrayDeque.isEmpty()) {
            val workNode = arrayDeque.removeLast()
            val list = workNode.work
            val count = list.count { it.spec.constraints.hasContentUriTriggers() }
            requestedCount += count
            workNode.parents?.let { arrayDeque.addAll(it) }
        }
        // A chain with no such workers skips the query entirely, so no error is raised even if the
        // stored count already exceeds the limit.
        if (requestedCount != 0) {
            val dao = workDatabase.u()
            val query = PreparedQuery.obtain(0, "Select COUNT(*) FROM workspec WHERE LENGTH(content_uri_triggers)<>0 AND state NOT IN (2, 3, 5)")
            val database = dao.database
            database.b()
            val cursor = database.m(query)
            try {
                // If the cursor has no row, the stored count stays 0.
                if (cursor.moveToFirst()) {
                    enqueuedCount = cursor.getInt(0)
                }
            } finally {
                // Because this runs in finally, the cursor and query are released even when
                // reading the count throws.
                cursor.close()
                query.release()
            }
            val limit = configuration.contentUriTriggerWorkersLimit
            // Example: with a limit of 8, 6 stored and 3 requested gives 9 > 8 and throws, while 5
            // stored gives exactly 8, which passes.
            if (enqueuedCount + requestedCount > limit) {
                throw IllegalArgumentException(HashUtils.concat(
                    requestedCount,
                    ".\nTo address this issue you can: \n1. enqueue less workers or batch some of workers with content uri triggers together;\n2. increase limit via Configuration.Builder.setContentUriTriggerWorkersLimit;\nPlease beware that workers with content uri triggers immediately occupy slots in JobScheduler so no updates to content uris are missed.",
                    org.bouncycastle.cert.crmf.jcajce.a_2.k(
                        limit,
                        "Too many workers with contentUriTriggers are enqueued:\ncontentUriTrigger workers limit: ",
                        enqueuedCount,
                        ";\nalready enqueued count: ",
                        ";\ncurrent enqueue operation count: "
                    )
                ))
            }
        }
    }

    @JvmStatic
    fun createCoroutine(
        function: (Any?, Any?) -> Any?,
        receiver: Continuation<Any?>,
        completion: Continuation<Any?>
    ): Continuation<Any?> {
        // A BaseContinuationImpl creates its own continuation, so the context check below applies
        // only to other functions.
        return if (function is BaseContinuationImpl) {
            function.create(receiver, completion)
        } else {
            val context = completion.context
            if (context === EmptyCoroutineContext) {
                RestrictedSuspendLambda(function, completion, receiver)
            } else {
                CoroutineImpl(completion, context, function, receiver)
            }
        }
    }

    @JvmStatic
    fun intercepted(continuation: Continuation<Any?>): Continuation<Any?> {
        // A continuation that is not a ContinuationImplBase, or whose intercepted() returns null,
        // is returned unchanged.
        val impl = continuation as? ContinuationImplBase
        if (impl != null) {
            val result = impl.intercepted()
            if (result != null) {
                return result
            }
        }
        return continuation
    }

    @JvmStatic
    fun startCoroutineUninterceptedOrReturn(
        function: (Any?, Any?) -> Any?,
        receiver: Any?,
        completion: Continuation<Any?>
    ): Any? {
        val context = completion.context
        // The function is invoked directly with no interception, and its result, which may be a
        // suspension marker, is returned unchanged.
        return function.invoke(
            receiver,
            if (context === EmptyCoroutineContext) RestrictedContinuationImpl(completion) else ContinuationWithContext(completion, context)
        )
    }
}
