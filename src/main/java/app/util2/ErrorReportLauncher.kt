/*
 * Holds a suspend helper that suspends the producer coroutine on a continuation handed to its
 * scope through j0 and then runs a cleanup callback. It also holds a launcher for the
 * configuration error report screen.
 */
package app.util2

import android.content.Context
import android.content.Intent
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

object ErrorReportLauncher {

    @JvmStatic
    suspend fun awaitProducerClose(scope: oi.r_2, onClose: ci.a_2) {
        // Only the producer coroutine itself may wait for its channel to close
        check(coroutineContext[mi.s_2.b] === scope) { "awaitClose() can only be invoked from the producer context" }
        try {
            suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                val cancellable = mi.g_2(1, b9.p_2.b(continuation))
                cancellable.q()
                (scope as oi.q_2).j0(d1.a_2(2, cancellable))
                cancellable.p()
            }
        } finally {
            // The finally block runs onClose whether the wait ends normally or by an exception
            // such as cancellation.
            onClose.invoke()
        }
    }

    @JvmStatic
    fun launchErrorReport(context: Context, fileName: String?) {
        // fileName may be null, and then the extra is stored as null.
        val intent = Intent(context, ConfigurationErrorReportActivity::class.java)
            .putExtra("com.calreza.chute.extra.ERROR_REPORT_FILE_NAME", fileName)
        SearchState.startActivity(context, intent)
    }
}
