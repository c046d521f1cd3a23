/*
 * Constraint controller for specs that carry a network request: b reports whether a spec applies,
 * a refuses synchronous checks, and c supplies a flow of states.
 */
package work.constraints

import android.net.ConnectivityManager
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.channels.BufferOverflow

class NetworkRequestConstraintController(val connectivityManager: ConnectivityManager) : g6.d {

    override fun a(workSpec: j6.o_2): Boolean {
        // Throws for any spec that this controller tracks and returns false for all others.
        if (this.b(workSpec)) {
            throw IllegalStateException("isCurrentlyConstrained() must never be called on" +
                "NetworkRequestConstraintController. isCurrentlyConstrained() is called only " +
                "on older platforms where NetworkRequest isn't supported")
        }
        return false
    }

    override fun b(workSpec: j6.o_2): Boolean = workSpec.j_2.a() != null

    // buffered (-2) flow that suspends the producer when the buffer is full
    override fun c(constraints: a6.d) = qi.c_2(
        a6.u_2(constraints, this, null, 14),
        EmptyCoroutineContext,
        -2,
        BufferOverflow.SUSPEND
    )
}
