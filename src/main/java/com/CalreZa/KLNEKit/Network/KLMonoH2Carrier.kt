package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import com.CalreZa.KLNEKit.Utils.KLSharedSerialQueue
import java.util.ArrayList
import java.util.HashMap
import java.util.IdentityHashMap
import java.util.concurrent.ScheduledFuture
import kotlin.math.min

/**
 * HTTP/2 carrier for mono exchanges. Links are shared through KLXHTTPMuxManager
 * under a key built from the endpoint, the TLS settings and the dial; all carrier
 * state is confined to [queue].
 */
internal class KLMonoH2Carrier(private val config: KLMonoConfig,
	private val host: String,
	private val port: Int,
	private val queue: KLSharedSerialQueue,
	private val socketFactory: (() -> KLTCPBaseSocket?)?,
	externalHost: String?)
	: KLMonoCarrier
{
	/** How long a queued stream may wait to start before its exchange fails. */
	internal var lineLimitSeconds = lineLimitFor(config.expiryLifetime)

	private val muxKey: String

	// State below is confined to queue.
	@Volatile
	private var link: KLXHTTPH2Link? = null
	// Once set, this flag never clears. Every later prepare or send fails with the cancelled
	// error.
	private var invalidated = false

	private var acquiring = false

	/** Links taken out of rotation (retired) that still carry streams. */
	private val draining = IdentityHashMap<KLXHTTPH2Link, Unit>()
	private val waiting = ArrayList<KLMonoExchange>()
	private val prepareWaiters = ArrayList<(Exception?) -> Unit>()
	private val streams = IdentityHashMap<KLXHTTPH2Link, HashMap<Int, KLMonoExchange>>()
	private val linkUsers = IdentityHashMap<KLXHTTPH2Link, LinkUser>()
	/** time-to-stream-start watchdogs for bodies waiting in the link's queue. */
	private val lineTimers = IdentityHashMap<KLMonoExchange, ScheduledFuture<*>>()

	init {
		val externalTag = externalHost ?: "chained"
		// Carriers share a link only when host, port, TLS use, fingerprint, server name,
		// verification and dial all match.
		muxKey = "mono|${host}:${port}" +
			"|${if (config.useTLS) 1 else 0}" +
			"|${config.fingerprint ?: ""}" +
			"|${config.serverName ?: host}" +
			"|${if (config.skipVerify) 1 else 0}" +
			"|${if (socketFactory != null) externalTag else "direct"}"
	}

	override fun invalidate() {
		queue.dispatch { invalidateOnQueue() }
	}

	override fun prepare(completion: (Exception?) -> Unit) {
		queue.dispatch { prepareOnQueue(completion) }
	}

	override fun sendExchange(exchange: KLMonoExchange) {
		queue.dispatch { sendExchangeOnQueue(exchange) }
	}

	override fun queuesExchange(exchange: KLMonoExchange): Boolean = true

	override val windowsDownloads: Boolean get() = true

	override fun cancelExchange(exchange: KLMonoExchange) {
		// Delivery is cut off at once, on the caller's thread. Stream cleanup follows on queue.
		exchange.cancelDelivery()
		queue.dispatch { cancelExchangeOnQueue(exchange) }
	}

	override fun exchangeSetReceiveWindow(exchange: KLMonoExchange, size: Int) {
		// An exchange with no stream yet, still in waiting, is ignored.
		val stream = exchange.carrierContext as? KLMonoH2Stream ?: return
		stream.link.setReceiveWindow(size, stream.streamID)
	}

	override fun exchangeDidConsumeBytes(exchange: KLMonoExchange, bytes: Int) {
		val stream = exchange.carrierContext as? KLMonoH2Stream ?: return
		stream.link.consumeBytes(bytes, stream.streamID)
	}

	override fun exchangeSetReadPaused(exchange: KLMonoExchange, paused: Boolean) {}

	override fun exchangeStalled(exchange: KLMonoExchange) {
		queue.dispatch { exchangeStalledOnQueue(exchange) }
	}

	override val addressSocket: KLTCPBaseSocket?
		get() = link?.addressSocket

	// --- queue-confined scheduling ----------------------------------------

	private fun invalidateOnQueue() {
		if (invalidated) return
		invalidated = true
		// Waiting exchanges are cancelled silently rather than finished with an error.
		for (waiter in waiting) waiter.cancelDelivery()
		waiting.clear()
		for (watchdog in lineTimers.values) watchdog.cancel(false)
		lineTimers.clear()
		for (byLink in streams.entries.toTypedArray()) {
			val streamLink = byLink.key
			for ((streamID, exchange) in byLink.value) {
				exchange.cancelDelivery()
				streamLink.closeStream(streamID)
			}
		}
		streams.clear()
		val current = link
		link = null
		current?.let { giveBackLink(it) }
		for (retired in draining.keys.toTypedArray()) giveBackLink(retired)
		draining.clear()
		val watchers = prepareWaiters.toList()
		prepareWaiters.clear()
		for (watcher in watchers) watcher.invoke(monoCancelledError())
	}

	private fun prepareOnQueue(completion: (Exception?) -> Unit) {
		if (invalidated) return completion(monoCancelledError())
		if (link?.isClosed == false) return completion(null)   // already warm
		if (link?.isClosed == true) { dropLink(link!!, null); link = null }
		prepareWaiters.add(completion)
		acquireLink()
	}

	private fun sendExchangeOnQueue(exchange: KLMonoExchange) {
		if (invalidated) return exchange.deliverFinish(monoCancelledError())
		// A closed current link is dropped first, which fails its streams. A retired one moves to
		// draining. Either way the exchange then waits for a fresh link.
		if (link?.isClosed == true) { dropLink(link!!, null); link = null }
		else if (link?.retired == true) { retireCurrentLink(); link = null }
		val connection = link
		if (connection == null) {
			waiting.add(exchange)
			acquireLink()
			return
		}
		openExchange(exchange, connection)
	}

	private fun cancelExchangeOnQueue(exchange: KLMonoExchange) {
		waiting.remove(exchange)
		forgetLine(exchange)
		val stream = exchange.carrierContext as? KLMonoH2Stream ?: return
		val byStream = streams[stream.link]
		// The entry is removed only if it still maps to this exchange, so a different exchange
		// under the same ID is left alone.
		if (byStream != null && byStream[stream.streamID] === exchange) byStream.remove(stream.streamID)
		stream.link.closeStream(stream.streamID)
		// Cancelling a body still queued empties a draining link — hand it back.
		giveBackIfDrained(stream.link)
	}

	private fun exchangeStalledOnQueue(exchange: KLMonoExchange) {
		val stream = exchange.carrierContext as? KLMonoH2Stream ?: return
		// The stalled stream's link is marked retired even when it is draining. Only the current
		// link is taken out of rotation here.
		stream.link.markRetired()
		if (stream.link === link) retireCurrentLink()
	}

	/**
	 * Take the current link out of rotation. The retired link keeps its streams
	 * until they finish; a link without streams is given back at once.
	 */
	private fun retireCurrentLink() {
		val retired = link ?: return
		link = null
		val busy = streams[retired]
		if (busy == null || busy.isEmpty()) {
			streams.remove(retired)
			giveBackLink(retired)
		} else {
			draining[retired] = Unit
		}
	}

	// --- link acquisition -------------------------------------------------

	private fun acquireLink() {
		// At most one acquisition runs at a time. Exchanges and prepare callers arriving meanwhile
		// wait in waiting and prepareWaiters until linkAcquired.
		if (link != null || acquiring || invalidated) return
		acquiring = true
		val tlsHost = config.serverName?.takeIf { it.isNotEmpty() } ?: host
		KLXHTTPMuxManager.acquireLink(muxKey, limits(), { connected ->
			val freshLink = KLXHTTPH2Link(null, Any(), socketFactory, KLSerialQueue("KL.Mono.link"))
			// 65535 is the HTTP/2 default initial stream window.
			freshLink.initialStreamWindow = 65535
			freshLink.connect(host, port, config.useTLS, tlsHost, config.skipVerify,
				config.fingerprint, false, null, null, null, null, false, connected)
			freshLink
		}, { freshLink, error ->
			queue.dispatch { linkAcquired(freshLink, error) }
		})
	}

	/** Runs on [queue] once the mux manager has handed out a link or failed to. */
	private fun linkAcquired(freshLink: KLXHTTPH2Link?, error: Exception?) {
		acquiring = false
		// The carrier was invalidated while the link was being acquired. No user was ever added,
		// so the link is only released.
		if (invalidated) {
			freshLink?.let { KLXHTTPMuxManager.releaseLink(it, muxKey) }
			return
		}
		// The waiters are taken and cleared before any callback runs, so each one is called
		// exactly once.
		val watchers = prepareWaiters.toList().also { prepareWaiters.clear() }
		if (freshLink == null) {
			val failure = error ?: monoCarrierError("mono: HTTP/2 connection failed")
			// Every waiting exchange fails with the same error. The next send or prepare starts a
			// new acquisition.
			val stuck = waiting.toList().also { waiting.clear() }
			for (exchange in stuck) exchange.deliverFinish(failure)
			for (watcher in watchers) watcher.invoke(failure)
			return
		}
		link = freshLink
		val user = LinkUser(freshLink)
		linkUsers[freshLink] = user
		freshLink.addUser(user)
		val toOpen = waiting.toList().also { waiting.clear() }
		for (exchange in toOpen) openExchange(exchange, freshLink)
		for (watcher in watchers) watcher.invoke(null)
	}

	private fun limits(): KLXHTTPMuxLimits = KLXHTTPMuxLimits(
		SESSIONS_PER_CONNECTION,
		0,
		0,
		0.0)

	/** Open an exchange's stream on [connection]. Completes, queues, or fails
	 *  the exchange; a queued stream leaves the line when it starts or when
	 *  [lineLimitSeconds] run out, whichever comes first. */
	private fun openExchange(exchange: KLMonoExchange, connection: KLXHTTPH2Link) {
		val request = exchange.httpRequest
		val hasUpload = request.body?.isNotEmpty() == true
		var user = linkUsers[connection]
		if (user == null) {
			user = LinkUser(connection)
			linkUsers[connection] = user
			connection.addUser(user)
		}
		val download = exchange.op == KLMonoOp.Down
		var streamID = connection.openStreamWithRequest(request, hasUpload, user,
			download,
			if (download) exchange.receiveWindow else 0)
		// The whole body is written at once and the stream is finished. A failed write closes the
		// stream and takes the failure path below.
		if (streamID >= 0 && hasUpload) {
			if (connection.writeData(request.body!!, streamID)) {
				connection.finishStream(streamID)
			} else {
				connection.closeStream(streamID)
				streamID = -1
			}
		}
		if (streamID < 0) {
			exchange.deliverFinish(monoCarrierError("mono: could not open an HTTP/2 stream"))
			// When the open failed because the link closed, dropLink also fails every other stream
			// on it.
			if (connection.isClosed) dropLink(connection, null)
			return
		}
		exchange.carrierContext = KLMonoH2Stream(connection, streamID)
		// The exchange is registered before the queued check, so a later DidOpen or DidClose
		// callback can find it by stream ID.
		streams.getOrPut(connection) { HashMap() }[streamID] = exchange
		// A stream that started at once leaves the line now and gets no watchdog.
		if (!connection.isStreamQueued(streamID)) {
			exchange.deliverLeftLine()
			return
		}
		lineTimers[exchange] = KLMonoTimer.schedule(lineLimitSeconds, queue) {
			lineWaitExpired(exchange, connection, streamID)
		}
	}

	/** Give back a link marked retired once its streams drain to zero. */
	private fun giveBackIfDrained(connection: KLXHTTPH2Link) {
		if (!draining.containsKey(connection)) return
		if (streams[connection]?.isNotEmpty() == true) return
		draining.remove(connection)
		streams.remove(connection)
		giveBackLink(connection)
	}

	private fun forgetLine(exchange: KLMonoExchange) {
		lineTimers.remove(exchange)?.cancel(false)
	}

	/** The stream has not started after [lineLimitSeconds] in the line: give up
	 *  on it and retire the link so later exchanges get a fresh one. */
	private fun lineWaitExpired(exchange: KLMonoExchange, connection: KLXHTTPH2Link, streamID: Int) {
		// A null here means the stream already left the line or was cancelled, and forgetLine
		// removed the timer.
		if (lineTimers.remove(exchange) == null) return   // left the line meanwhile
		val current = streams[connection]?.get(streamID)
		// Already left (started), finished, cancelled, or moved off this link.
		if (current !== exchange || !connection.isStreamQueued(streamID)) return
		streams[connection]?.remove(streamID)
		connection.closeStream(streamID)
		exchange.deliverFinish(monoCarrierError("mono: no HTTP/2 stream became free on the connection"))
		connection.markRetired()
		// If this is no longer the current link, it is draining or already given back.
		// giveBackIfDrained releases it only once its last stream is gone.
		if (connection === link) retireCurrentLink() else giveBackIfDrained(connection)
	}

	private fun leaveLine(exchange: KLMonoExchange) {
		forgetLine(exchange)
		exchange.deliverLeftLine()
	}

	private fun dropLink(connection: KLXHTTPH2Link, error: Exception?) {
		// Only a link the carrier still holds, as current or draining, goes back to the mux
		// manager here. A link already given back is not released a second time.
		val deliver = link === connection || draining.containsKey(connection)
		if (link === connection) link = null
		draining.remove(connection)
		val attached = streams.remove(connection)
		val failure = error ?: monoCarrierError("mono: HTTP/2 connection closed")
		if (attached != null) {
			for (exchange in attached.values.toTypedArray()) {
				forgetLine(exchange)
				exchange.deliverFinish(failure)
			}
		}
		linkUsers.remove(connection)?.let { connection.removeUser(it) }
		if (deliver) KLXHTTPMuxManager.releaseLink(connection, muxKey)
	}

	private fun giveBackLink(connection: KLXHTTPH2Link) {
		linkUsers.remove(connection)?.let { connection.removeUser(it) }
		KLXHTTPMuxManager.releaseLink(connection, muxKey)
	}

	/**
	 * HTTP/2 link callbacks. Everything is re-dispatched onto [queue]; received
	 * bodies are copied before the hop.
	 */
	inner class LinkUser(private val owner: KLXHTTPH2Link) : KLHTTP2LinkUser {
		/**
		 * Ignored, because the headers callback carries the status too.
		 */
		override fun h2LinkStreamDidReceiveStatus(streamID: Int, status: Int) {}

		override fun h2LinkStreamDidReceiveHeaders(streamID: Int, status: Int, headers: Map<String, String>) {
			queue.dispatch {
				streams[owner]?.get(streamID)?.deliverStatus(status, headers)
			}
		}

		override fun h2LinkStreamDidReceiveBody(streamID: Int, data: ByteArray) {
			// The block runs later on queue. The copy keeps the delivered body independent of the
			// array passed in.
			val body = data.copyOf()
			queue.dispatch {
				streams[owner]?.get(streamID)?.deliverBody(body)
			}
		}

		override fun h2LinkStreamDidOpen(streamID: Int) {
			queue.dispatch {
				streams[owner]?.get(streamID)?.let { leaveLine(it) }
			}
		}

		override fun h2LinkStreamDidClose(streamID: Int, error: Exception?) {
			queue.dispatch {
				streams[owner]?.remove(streamID)?.let { exchange ->
					forgetLine(exchange)
					exchange.deliverFinish(error)
				}
				giveBackIfDrained(owner)
			}
		}

		override fun h2LinkDidFail(error: Exception?) {
			queue.dispatch { dropLink(owner, error) }
		}

	}

	companion object {
		/** Streams per shared HTTP/2 connection. */
		const val SESSIONS_PER_CONNECTION = 32
		/** Upper bound on how long a queued stream waits to start. */
		const val QUEUED_STREAM_LIMIT_SECONDS = 60.0

		/** Half the expiry lifetime, capped at [QUEUED_STREAM_LIMIT_SECONDS];
		 *  the cap alone when no expiry is set. */
		internal fun lineLimitFor(expiry: Double): Double =
			if (expiry > 0) min(QUEUED_STREAM_LIMIT_SECONDS, expiry / 2) else QUEUED_STREAM_LIMIT_SECONDS
	}
}
