/*
 * Carries many virtual mux streams over one QUIC connection to a Hysteria2 server and takes part
 * in a connection pool. After the socket connects, it authenticates by opening HTTP/3 control,
 * QPACK and auth streams. Each virtual stream then gets its own bidirectional QUIC stream: a TCP
 * request is written on it, the response is buffered until it parses, and after that data flows
 * through with on-demand reads. The object installs itself as the socket's delegate, and events
 * for QUIC streams it does not map go to a weakly held seed delegate, which counts as one active
 * stream. Shared maps and flags live under one lock, socket writes and stream callbacks run
 * outside it, and finalizeClose tears everything down once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Hysteria2

import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2Protocol.AuthParseResult
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLHysteria2Protocol.TcpParseResult
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStream
import com.CalreZa.KLNEKit.RawSocket.Mux.KLMuxStreamOwner
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnection
import com.CalreZa.KLNEKit.RawSocket.Mux.KLPooledConnectionDelegate
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocket
import com.CalreZa.KLNEKit.RawSocket.QUIC.KLQUICSocketDelegate
import java.lang.ref.WeakReference

/**
 * The private constructor lets adoptConnectedSocket start the connection as authenticated and hold
 * a seed delegate; the public one starts unauthenticated with no seed.
 */
class KLHysteria2PooledConnection private constructor(
  private val quicSocket: KLQUICSocket,
  override val endpointKey: String,
  private val maxStreamCount: Int,
  private val auth: String,
  authenticated: Boolean,
  delegate: KLQUICSocketDelegate?,
  override val networkGenerationAtDial: Long = 0L,
) : KLPooledConnection, KLMuxStreamOwner, KLQUICSocketDelegate {

  /**
   * quicStreamID stays null until a QUIC stream is attached, opening blocks a second attach, ready
   * flips once the TCP response parses, and responseBuffer holds response bytes received before
   * then.
   */
  class StreamState(
    val stream: KLMuxStream,
    var quicStreamID: Long? = null,
    var opening: Boolean = false,
    var ready: Boolean = false,
    var responseBuffer: ByteArray = ByteArray(0),
  )

  constructor(
    quicSocket: KLQUICSocket,
    endpointKey: String,
    maxStreamCount: Int = 32,
    auth: String,
  ) : this(
    quicSocket = quicSocket,
    endpointKey = endpointKey,
    maxStreamCount = maxStreamCount,
    auth = auth,
    authenticated = false,
    delegate = null,
  )

  /**
   * Read in sendAuthFrame when the auth headers are built, so it must be set before the socket
   * connects for the server to receive it.
   */
  @Volatile
  var downMbps: Int = 0

  var poolDelegate: KLPooledConnectionDelegate? = null
  var closeHandler: ((KLHysteria2PooledConnection) -> Unit)? = null

  private val lock = Any()
  /**
   * Maps virtual stream IDs to their state; insertion order is the order in which finalizeClose
   * notifies streams.
   */
  private val streams = linkedMapOf<Int, StreamState>()
  /**
   * Reverse map from QUIC stream ID to virtual ID, filled only once a QUIC stream is attached;
   * socket reads, writes and stream closes are routed through it.
   */
  private val virtualByQuic = linkedMapOf<Long, Int>()
  private var nextStreamID = 1
  /**
   * Goes false on close or detach and is never set back to true, so a closed or detached
   * connection is not reused.
   */
  private var available = true
  private var authenticated = authenticated
  /**
   * An adopted connection starts authenticated, which also turns connect() into a no-op.
   */
  private var connectStarted = authenticated
  private var detached = false
  private var closeNotified = false
  /**
   * -1 means no auth stream yet; reads are matched against it only while unauthenticated.
   */
  private var authStreamID = -1L
  private var authBuffer = ByteArray(0)
  /**
   * Held weakly: once the seed delegate is collected, it stops counting as a stream and the events
   * meant for it are dropped.
   */
  private var seedDelegateRef: WeakReference<KLQUICSocketDelegate>? =
      delegate?.let(::WeakReference)
  private var seedQUICStreamID: Long = -1L
  /**
   * Sum of all pending responseBuffer sizes, kept within receiveBufferBudget.
   */
  private var bufferedReceiveBytes = 0

  override val activeStreamCount: Int
    get() =
        synchronized(lock) {
          // The live seed counts as one stream, so an adopted connection with 10 virtual streams
          // reports 11.
          streams.size + if (seedDelegateRef?.get() != null) 1 else 0
        }

  override val canAcceptMoreStreams: Boolean
    get() =
        synchronized(lock) {
          // A negative maxStreamCount is clamped to 0, which refuses every stream.
          // activeStreamCount locks again here, which the reentrant monitor allows.
          available &&
              authenticated &&
              activeStreamCount < maxStreamCount.coerceAtLeast(0)
        }

  override val isAvailable: Boolean
    get() = synchronized(lock) { available && authenticated }

  init {
    // Runs after the field initializers above, so socket callbacks that arrive at once find the
    // lock and maps ready.
    quicSocket.delegate = this
  }

  /**
   * Only reserves an ID and a state; no QUIC stream exists until openStream(stream) runs with the
   * stream's session set.
   */
  override fun openStream(): KLMuxStream? =
      synchronized(lock) {
        if (!canAcceptMoreStreams) return null
        val id = allocateStreamIDLocked() ?: return null
        KLMuxStream(id, this).also { streams[id] = StreamState(it) }
      }

  override fun openStream(stream: KLMuxStream) {
    val session: KLConnectSession?
    synchronized(lock) {
      val state = streams[stream.streamID]
      // If any of these checks fails, session stays null and the stream is closed below with the
      // invalid-target error.
      if (available && authenticated && state != null && state.stream === stream && !state.opening &&
          state.quicStreamID == null) {
        state.opening = true
        session = stream.session
      } else {
        session = null
      }
    }
    val host = session?.host
    val port = session?.port
    val portInt = port ?: -1
    if (host.isNullOrBlank() || portInt <= 0) {
      closeVirtualStream(stream.streamID, IllegalArgumentException("Invalid Hysteria2 pool target"), notify = true)
      return
    }
    // Opened outside the lock, so the pool may close in the meantime; the re-check below handles
    // that case.
    val quicStreamID = quicSocket.openBidirectionalStream()
    if (quicStreamID < 0L) {
      closeVirtualStream(stream.streamID, IllegalStateException("Failed to open Hysteria2 QUIC stream"), notify = true)
      return
    }
    val attached = synchronized(lock) {
      val state = streams[stream.streamID]
      // Only checks that the pool is open and that the same stream object is still registered.
      if (!available || state == null || state.stream !== stream) return@synchronized false
      state.quicStreamID = quicStreamID
      virtualByQuic[quicStreamID] = stream.streamID
      true
    }
    if (!attached) {
      // This QUIC stream was never mapped, so it is closed directly and the stream is told without
      // going through closeVirtualStream.
      quicSocket.closeStream(quicStreamID)
      stream.receiveClose(IllegalStateException("Hysteria2 pool closed while opening stream"))
      return
    }
    // Tag -1 marks the request write; quicSocketDidWrite passes it on to the stream's
    // receiveWrite.
    quicSocket.writeData(KLHysteria2Protocol.tcpRequest(host, portInt), quicStreamID, tag = -1)
  }

  override fun writeData(data: ByteArray, streamID: Int) {
    val quicStreamID =
        synchronized(lock) {
          val state = streams[streamID]
          if (!available || !authenticated || state == null) return
          state.quicStreamID
        }
    // Until openStream(stream) attaches a QUIC stream, quicStreamID is null and nothing is sent.
    if (quicStreamID != null) {
      quicSocket.writeData(data, quicStreamID, tag = null)
    }
  }

  override fun requestRead(streamID: Int) {
    val quicStreamID =
        synchronized(lock) {
          if (!available) return
          // Reads are pulled only after the TCP response has parsed; before that, the socket
          // pushes data into quicSocketDidRead.
          streams[streamID]?.takeIf { it.ready }?.quicStreamID ?: return
        }
    quicSocket.requestStreamRead(quicStreamID)
  }

  override fun closeStream(streamID: Int, force: Boolean) {
    // force is not used. The QUIC stream is closed, but neither the stream nor the pool delegate
    // is called back.
    closeVirtualStream(streamID, error = null, notify = false)
  }

  override fun forceDisconnect() {
    finalizeClose(error = null, shouldDisconnectSocket = true)
  }

  fun connect(host: String, port: Int, serverName: String?, insecure: Boolean, alpn: List<String>) {
    val shouldConnect =
        synchronized(lock) {
          // Runs at most once, and is ignored after detach or for adopted connections, which start
          // with connectStarted set.
          if (!available || detached || connectStarted) return@synchronized false
          connectStarted = true
          true
        }
    if (shouldConnect) {
      quicSocket.connect(host, port, serverName, insecure, alpn)
    }
  }

  fun registerSeedStream(delegate: KLQUICSocketDelegate, quicStreamID: Long): Boolean =
      synchronized(lock) {
        // Only the current seed delegate can register, and only with a non-negative stream ID.
        if (!available || seedDelegateRef?.get() !== delegate || quicStreamID < 0) return@synchronized false
        seedQUICStreamID = quicStreamID
        true
      }

  /**
   * Only the delegate that is the current seed can release it; afterwards the seed no longer
   * counts in activeStreamCount, so the pool may be told the connection is idle.
   */
  fun releaseSeed(delegate: KLQUICSocketDelegate, quicStreamID: Long, keepOpen: Boolean) {
    val shouldClose =
        synchronized(lock) {
          if (seedDelegateRef?.get() !== delegate) return
          seedDelegateRef?.clear()
          seedDelegateRef = null
          val registeredStreamID = seedQUICStreamID
          seedQUICStreamID = -1
          keepOpen && quicStreamID >= 0 && (registeredStreamID < 0 || registeredStreamID == quicStreamID)
        }
    if (shouldClose) {
      quicSocket.closeStream(quicStreamID)
    }
    notifyIdleIfNeeded()
  }

  /**
   * Runs once: it marks the connection unavailable and hands the socket back to the seed. Virtual
   * streams stay registered, and finalizeClose can still run later because closeNotified is left
   * false.
   */
  fun restorePreviousDelegate() {
    val previous =
        synchronized(lock) {
          if (detached) return
          detached = true
          available = false
          val previous = seedDelegateRef?.get()
          seedDelegateRef?.clear()
          seedDelegateRef = null
          previous
        }
    // The delegate is swapped back only if nothing has replaced it in the meantime.
    if (quicSocket.delegate === this) {
      quicSocket.delegate = previous
    }
  }

  /**
   * Walks IDs 1 to 65535 in a ring from nextStreamID and skips those in use; for example, at 65535
   * it returns 65535 and wraps nextStreamID to 1. It returns null only when all 65535 IDs are
   * taken.
   */
  private fun allocateStreamIDLocked(): Int? {
    repeat(65535) {
      val streamID = nextStreamID
      nextStreamID = if (nextStreamID >= 65535) 1 else nextStreamID + 1
      if (!streams.containsKey(streamID)) return streamID
    }
    return null
  }

  private fun appendResponseDataLocked(state: StreamState, data: ByteArray): Boolean {
    // Both limits are compared by subtraction so the sums cannot overflow Int; data past the
    // per-stream cap or the shared budget makes the caller close the stream.
    if (data.size > KLHysteria2Protocol.MAX_RELAY_RESPONSE_BYTES - state.responseBuffer.size) {
      return false
    }
    if (data.size > receiveBufferBudget - bufferedReceiveBytes) {
      return false
    }
    state.responseBuffer += data
    bufferedReceiveBytes += data.size
    return true
  }

  /**
   * expectingQuicClose is false when the socket has already closed the QUIC stream, so it is not
   * closed twice.
   */
  private fun closeVirtualStream(streamID: Int, error: Exception?, notify: Boolean, expectingQuicClose: Boolean = true) {
    val state =
        synchronized(lock) {
          // An ID that is no longer registered returns with no callbacks at all.
          val state = streams.remove(streamID) ?: return
          state.quicStreamID?.let { virtualByQuic.remove(it) }
          bufferedReceiveBytes -=
              state.responseBuffer.size.coerceAtMost(bufferedReceiveBytes)
          state
        }
    if (expectingQuicClose) {
      state.quicStreamID?.let { quicSocket.closeStream(it) }
    }
    if (notify) {
      state.stream.receiveClose(error)
      poolDelegate?.pooledConnectionStreamDidClose(this, state.stream)
    }
    notifyIdleIfNeeded()
  }

  private fun finalizeClose(error: Exception?, shouldDisconnectSocket: Boolean) {
    val streams: List<KLMuxStream>
    val seedDelegate: KLQUICSocketDelegate?
    val wasNotified: Boolean
    synchronized(lock) {
      // Lets the teardown run once; a detached connection, which is unavailable but not yet
      // notified, still gets through.
      if (!available && closeNotified) return
      available = false
      authenticated = false
      // Snapshot taken under the lock; all callbacks run after the lock is released.
      streams = this.streams.values.map { it.stream }
      this.streams.clear()
      virtualByQuic.clear()
      bufferedReceiveBytes = 0
      seedDelegate = seedDelegateRef?.get()
      seedDelegateRef?.clear()
      seedDelegateRef = null
      seedQUICStreamID = -1
      wasNotified = closeNotified
      closeNotified = true
    }
    KLConnectionPoolManager.unregisterPooledConnection(this)
    // False when the socket itself reported the close.
    if (shouldDisconnectSocket) {
      quicSocket.disconnect()
    }
    streams.forEach { it.receiveClose(error) }
    seedDelegate?.quicSocketDidClose(quicSocket, error)
    if (!wasNotified) {
      poolDelegate?.pooledConnectionDidClose(this)
      closeHandler?.invoke(this)
    }
  }

  override fun quicSocketDidConnect(socket: KLQUICSocket) {
    if (socket !== quicSocket) return
    val shouldAuth =
        synchronized(lock) {
          // Adopted connections are already authenticated and skip the handshake.
          available && !authenticated
        }
    if (shouldAuth) {
      sendAuthFrame()
    }
  }

  /**
   * Opens three unidirectional streams and one bidirectional auth stream; if any of them fails to
   * open, the whole connection is torn down.
   */
  private fun sendAuthFrame() {
    val control = quicSocket.openUnidirectionalStream()
    val qpackEncoder = quicSocket.openUnidirectionalStream()
    val qpackDecoder = quicSocket.openUnidirectionalStream()
    val auth = quicSocket.openBidirectionalStream()
    if (control < 0 || qpackEncoder < 0 || qpackDecoder < 0 || auth < 0) {
      forceDisconnect()
      return
    }
    synchronized(lock) {
      // Stored before the auth frame is written, so the reply can be matched to this stream.
      authStreamID = auth
    }
    // The control stream starts with its stream type byte, followed by the SETTINGS frame.
    quicSocket.writeData(byteArrayOf(0x00) + KLHysteria2Protocol.settingsFrame(), control, tag = null)
    quicSocket.writeData(KLHysteria2Protocol.qpackEncoderStream(), qpackEncoder, tag = null)
    quicSocket.writeData(KLHysteria2Protocol.qpackDecoderStream(), qpackDecoder, tag = null)
    // this.auth is the credential string; the local auth is the stream ID.
    quicSocket.writeData(KLHysteria2Protocol.authHeadersFrame(this.auth, downMbps), auth, tag = null)
  }

  override fun quicSocketDidRead(socket: KLQUICSocket, streamID: Long, data: ByteArray) {
    if (socket !== quicSocket || data.isEmpty()) return
    // Captured before any handling, so a read on an unmapped stream can be passed to the seed.
    val seedDelegate = synchronized(lock) { seedDelegateRef?.get() }
    val authResult =
        synchronized(lock) {
          if (available && !authenticated && streamID == authStreamID) {
            // The auth buffer is capped at 64 KiB, checked by subtraction; anything larger is
            // treated as an auth failure.
            if (data.size > 65536 - authBuffer.size) {
              return@synchronized AuthParseResult.Failure
            }
            authBuffer += data
            KLHysteria2Protocol.parseAuthResponse(authBuffer)
          } else {
            null
          }
        }
    if (authResult != null) {
      when (authResult) {
        is AuthParseResult.Success -> {
          synchronized(lock) {
            authenticated = true
            authBuffer = ByteArray(0)
            val manager = KLLogManager
            val level = KLLogLevel.Verbose
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask) {
              manager.logFromCaller({ "Hysteria2 pool authenticated for $endpointKey" }, level)
            }
          }
          // Bytes from the auth stream stop here and never reach the stream routing below.
          return
        }
        AuthParseResult.Failure -> {
          val manager = KLLogManager
          val level = KLLogLevel.Warning
          if (level.priority <= manager.fileLogLevel.priority &&
              manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "Hysteria2 pool auth failed for $endpointKey" }, level)
          }
          forceDisconnect()
          return
        }
        // Waits for more bytes on the auth stream.
        AuthParseResult.Incomplete -> return
      }
    }

    var ready: KLMuxStream? = null
    var pending: KLMuxStream? = null
    var pendingData = ByteArray(0)
    var closeStreamID: Int? = null
    synchronized(lock) {
      val virtualID = virtualByQuic[streamID]
      val state = virtualID?.let { streams[it] }
      if (virtualID == null || state == null) return@synchronized
      // pending is set even while the response is incomplete, which keeps those bytes from going
      // to the seed delegate.
      pending = state.stream
      if (!state.ready) {
        if (!appendResponseDataLocked(state, data)) {
          closeStreamID = virtualID
          return@synchronized
        }
        // Parsed from the start of the whole buffer each time, so a response split across reads
        // succeeds once it is complete.
        when (val result = KLHysteria2Protocol.parseTcpResponse(state.responseBuffer)) {
          is TcpParseResult.Success -> {
            // The parsed response leaves the shared budget; remaining holds the bytes that
            // followed it in the same buffer.
            bufferedReceiveBytes -=
                state.responseBuffer.size.coerceAtMost(bufferedReceiveBytes)
            state.ready = true
            state.responseBuffer = ByteArray(0)
            ready = state.stream
            pendingData = result.remaining
          }
          // Failure closes the stream, while Incomplete keeps buffering.
          TcpParseResult.Failure -> closeStreamID = virtualID
          TcpParseResult.Incomplete -> Unit
        }
      } else {
        pendingData = data.copyOf()
      }
    }
    // Both an over-limit buffer and an unparsable response end here with the same error.
    closeStreamID?.let { closeVirtualStream(it, IllegalStateException("Invalid Hysteria2 TCP response"), notify = true); return }
    val readyStream = ready
    val pendingStream = pending
    if (readyStream == null && pendingStream == null) {
      // No virtual stream owns this QUIC stream, so the seed delegate receives the data.
      seedDelegate?.quicSocketDidRead(socket, streamID, data)
      return
    }
    if (readyStream != null) {
      // After the response, reads switch to on-demand mode and arrive through requestRead.
      quicSocket.setStreamReadOnDemand(streamID, true)
    }
    // Ready is signalled before any leftover bytes are delivered.
    readyStream?.receiveReady()
    if (pendingData.isNotEmpty() && pendingStream != null) {
      pendingStream.receiveData(pendingData)
    }
  }

  override fun quicSocketDidWrite(socket: KLQUICSocket, streamID: Long, tag: Int?) {
    if (socket !== quicSocket) return
    // Writes on a virtual stream's QUIC stream, including the tagged request, complete on that
    // stream; all others go to the seed.
    val stream = synchronized(lock) { virtualByQuic[streamID]?.let { streams[it]?.stream } }
    if (stream != null) {
      stream.receiveWrite(tag)
      return
    }
    val seedDelegate = synchronized(lock) { seedDelegateRef?.get() }
    seedDelegate?.quicSocketDidWrite(socket, streamID, tag)
  }

  override fun quicSocketDidCloseStream(socket: KLQUICSocket, streamID: Long, error: Exception?) {
    if (socket !== quicSocket) return
    val virtualStreamID = synchronized(lock) { virtualByQuic[streamID] }
    if (virtualStreamID != null) {
      // The socket has already closed the QUIC stream, so only the virtual stream and the pool
      // delegate are told.
      closeVirtualStream(virtualStreamID, error, notify = true, expectingQuicClose = false)
      return
    }
    val seedDelegate = synchronized(lock) { seedDelegateRef?.get() }
    seedDelegate?.quicSocketDidCloseStream(socket, streamID, error)
  }

  override fun quicSocketDidReceiveDatagram(socket: KLQUICSocket, data: ByteArray) {
    // Virtual streams do not use datagrams. Every datagram goes to the seed delegate, or is
    // dropped if there is none.
    val seedDelegate = synchronized(lock) { seedDelegateRef?.get() }
    seedDelegate?.quicSocketDidReceiveDatagram(socket, data)
  }

  override fun quicSocketDidSendDatagram(socket: KLQUICSocket, tag: Int?) {
    val seedDelegate = synchronized(lock) { seedDelegateRef?.get() }
    seedDelegate?.quicSocketDidSendDatagram(socket, tag)
  }

  override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) {
    if (socket !== quicSocket) return
    // The socket is already closed, so only the state is torn down and listeners are told.
    finalizeClose(error, shouldDisconnectSocket = false)
  }

  private fun notifyIdleIfNeeded() {
    // Idle means no virtual streams and no live seed while the connection is open and
    // authenticated; each property takes the lock separately.
    if (activeStreamCount == 0 && isAvailable) {
      KLConnectionPoolManager.connectionBecameIdle(this)
    }
  }

  companion object {
    // Upper bound on bytes buffered across all pending TCP responses.
    private val receiveBufferBudget =
        if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024

    private fun isAndroidRuntime(): Boolean =
        System.getProperty("java.runtime.name", "").contains("Android", ignoreCase = true)

    /**
     * Wraps a socket whose handshake the seed delegate has already done. The connection starts
     * authenticated, takes over the socket's delegate in init, and keeps the seed weakly until
     * releaseSeed, restorePreviousDelegate or close.
     */
    fun adoptConnectedSocket(
      quicSocket: KLQUICSocket,
      endpointKey: String,
      maxStreamCount: Int,
      auth: String,
      seedDelegate: KLQUICSocketDelegate,
      networkGenerationAtDial: Long = 0,
    ): KLHysteria2PooledConnection =
        KLHysteria2PooledConnection(
            quicSocket = quicSocket,
            endpointKey = endpointKey,
            maxStreamCount = maxStreamCount,
            auth = auth,
            authenticated = true,
            delegate = seedDelegate,
            networkGenerationAtDial = networkGenerationAtDial,
        )
  }
}
