/*
 * Waits for a connection's job and rethrows a cancellation, and orders nullable comparables with
 * null first.
 */
package app.ui3

import net.valroza.SocketConnection
import net.valroza.SocketConnectionImpl

suspend fun awaitCompletion(connection: SocketConnection) {
    (connection as SocketConnectionImpl).job.y()
    val complete = connection.job
    if (complete.isCancelled) throw complete.i()
}

fun <T : Comparable<T>?> compareNullable(a: T, b: T): Int {
    return when {
        // Identical references, including two nulls, compare equal.
        a === b -> 0
        a == null -> -1
        b == null -> 1
        else -> a.compareTo(b)
    }
}
