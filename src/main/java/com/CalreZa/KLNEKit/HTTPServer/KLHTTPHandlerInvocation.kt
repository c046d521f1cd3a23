/*
 * Holds one request's session, header and body until it is run, then delivers them once to the
 * session's delegate. run first asks the work reservation for permission; if that is refused, the
 * held references are dropped instead. Fields are read and cleared under the lock, so whichever of
 * run or cancelBeforeStart gets there first leaves only nulls for the other. Every started
 * invocation reports back through markInvocationReturned, whether the handler ran, was skipped or
 * threw.
 */
package com.CalreZa.KLNEKit.HTTPServer

import com.CalreZa.KLNEKit.Network.KLHTTPHeader

internal class KLHTTPHandlerInvocation(
    private var session: KLHTTPSession?,
    private val reservation: KLHTTPHandlerWorkReservation,
    private var header: KLHTTPHeader?,
    private var body: ByteArray?
) {
    data class Invocation(
        val session: KLHTTPSession?,
        val header: KLHTTPHeader?,
        val body: ByteArray?
    )

    private val lock = Any()

    fun run() {
        if (!reservation.beginInvocation()) {
            cancelBeforeStart()
            return
        }
        /**
         * Snapshot-and-clear drops the references held by this object; a later call sees null
         * session and header and skips delivery.
         */
        val invocation = synchronized(lock) {
            Invocation(session, header, body).also {
                session = null
                header = null
                body = null
            }
        }
        try {
            val invocationSession = invocation.session
            val invocationHeader = invocation.header
            // Delivery is skipped silently when data is missing or the session is already closed
            // for handlers.
            if (invocationSession != null && invocationHeader != null && !invocationSession.isClosedForHandler()) {
                val handlerDelegate = invocationSession.delegate
                if (handlerDelegate == null) {
                    invocationSession.respondError(502, "HTTP server delegate is unavailable")
                } else {
                    handlerDelegate.httpServerDidReceiveRequest(
                        invocationHeader,
                        invocation.body,
                        invocationSession
                    )
                }
            }
        } catch (_: Throwable) {
            invocation.session?.respondError(500, "HTTP request handler failed")
        } finally {
            reservation.markInvocationReturned()
        }
    }

    fun cancelBeforeStart() {
        synchronized(lock) {
            session = null
            header = null
            body = null
        }
    }
}
