package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.security.SecureRandom

/**
 * Per-peer DERP→direct upgrade state.
 *
 * Traffic starts on DERP. Probes (disco pings carrying a random txID) are
 * issued while DERP traffic is seen; a pong with the matching txID moves the
 * peer to Direct. Silence on the direct path drops it back to DERP.
 *
 * All state is kept in single volatile fields.
 */
class KLTailscalePeerPath {

  enum class State {
    /** Never tried or upgrade dropped — all traffic via DERP. */
    Derp,
    /** At least one disco-ping sent, waiting for a pong. */
    Probing,
    /** Pong received — traffic goes raw UDP to directHost:directPort. */
    Direct,
  }

  @Volatile var state: State = State.Derp
    private set
  @Volatile var directHost: String? = null
    private set
  @Volatile var directPort: Int = 0
    private set

  /** txID of the most recently TX'd disco-ping, 12 bytes. */
  @Volatile var pendingTxID: ByteArray? = null
    private set

  /** Last-side timestamps. Nanoseconds (same unit as System.nanoTime). */
  @Volatile private var lastInboundNanos: Long = System.nanoTime()
  /**
   * Long.MIN_VALUE means "never". Callers test for it before subtracting, because now -
   * Long.MIN_VALUE overflows.
   */
  @Volatile private var lastProbeNanos: Long = Long.MIN_VALUE
  @Volatile private var lastHeartbeatNanos: Long = Long.MIN_VALUE

  /** Time of the last CallMeMaybe seen by shouldFastRespondToCallMeMaybe. */
  @Volatile private var lastCMMReceivedNanos: Long = Long.MIN_VALUE

  /** Monotonic deadline for the CMM fast-response window. */
  @Volatile private var cmmFastWindowUntilNanos: Long = Long.MIN_VALUE

  /**
   * Set on DERP traffic from this peer and whenever probing should be re-armed;
   * cleared when a probe is issued. No probe is issued while it is false.
   */
  @Volatile private var derpTrafficSinceProbe: Boolean = false

  /** Time of the last valid inbound on the relay path. */
  @Volatile private var lastRelayReceiveNanos: Long = Long.MIN_VALUE

  /** Link-quality bookkeeping, read and written by the caller. */
  @Volatile var qualityBaselineRounds: Long = 0L
  @Volatile var qualityStrikes: Int = 0
  @Volatile var qualityWindowStartNanos: Long = 0L

  /** Exponential backoff: 5s → 60s cap. Reset by resetProbeRounds or resetForEgressChange. */
  @Volatile var probeRounds: Int = 0
    private set

  /**
   * Build a fresh ping payload + push pendingTxID.
   * Returns null if we should NOT probe this tick (no DERP traffic since the
   * last probe, or the rate-limit window is still open).
   */
  private fun maybeProbe(now: Long): ByteArray? {
    if (!derpTrafficSinceProbe) return null
    // With no earlier probe, the elapsed time becomes Long.MAX_VALUE so the first probe always
    // passes the gate.
    val sinceLast = if (lastProbeNanos == Long.MIN_VALUE) Long.MAX_VALUE else now - lastProbeNanos
    if (sinceLast < probeIntervalMs() * 1_000_000L) return null
    // Cleared before returning, so later ticks stay silent until new DERP traffic or requestProbe
    // re-arms probing.
    derpTrafficSinceProbe = false
    lastProbeNanos = now
    state = State.Probing
    // Capped at 16 so the shift in probeIntervalMs stays small. The 60s cap on the interval is
    // already reached at round 5.
    probeRounds = (probeRounds + 1).coerceAtMost(16)
    val txID = ByteArray(12)
    SecureRandom().nextBytes(txID)
    // Only this txID is accepted by receivePong. Pongs to earlier probes are ignored.
    pendingTxID = txID
    return txID
  }


  private fun probeIntervalMs(): Long {
    // Interval before the next probe, by rounds made: 0 or 1 → 5s, 2 → 10s, 3 → 20s, 4 → 40s, 5 or
    // more → 60s (5000 shl 4 = 80000, capped).
    val shift = if (probeRounds <= 0) 0 else (probeRounds - 1)
    return (PROBE_INTERVAL_MILLIS shl shift).coerceAtMost(PROBE_INTERVAL_MAX_MILLIS)
  }

  /**
   * Drops the direct path and puts the peer back on DERP, clearing any pending
   * probe and re-arming probing.
   */
  fun forceDerpToRelay(now: Long = System.nanoTime()) {
    // Keeps probeRounds and lastProbeNanos, so the backoff carries on, unlike
    // resetForEgressChange.
    state = State.Derp
    directHost = null
    directPort = 0
    pendingTxID = null
    lastHeartbeatNanos = Long.MIN_VALUE
    derpTrafficSinceProbe = true
  }

  /** True only while `host:port` is still THIS peer's proven direct endpoint. */
  fun isDirectEndpoint(host: String, port: Int): Boolean =
    state == State.Direct && directHost == host && directPort == port

  /** Called on every inbound DERP traffic from this peer. */
  fun noteDerpTraffic(now: Long = System.nanoTime()) {
    derpTrafficSinceProbe = true

  }

  /** Called on inbound traffic from this peer's direct UDP path. */
  fun noteDirectInbound(now: Long = System.nanoTime()) {
    lastInboundNanos = now
  }

  /** Records a valid inbound on the relay path. */
  fun noteRelayInbound(now: Long = System.nanoTime()) {
    lastRelayReceiveNanos = now
  }

  /** Called when a pong arrives; switches to Direct if its txID matches the pending probe. */
  fun receivePong(txID: ByteArray, srcHost: String, srcPort: Int, now: Long = System.nanoTime()): Boolean {
    // pendingTxID is cleared on a match, so a duplicate pong returns false.
    val pending = pendingTxID ?: return false
    if (!pending.contentEquals(txID)) return false
    state = State.Direct
    directHost = srcHost
    directPort = srcPort
    // The silence timeout starts from the pong.
    lastInboundNanos = now
    // The first heartbeat on the new direct path is due at once.
    lastHeartbeatNanos = Long.MIN_VALUE
    pendingTxID = null
    return true
  }

  /**
   * Re-arms probing. force=true also clears the probe rate-limit gate so the
   * next tick can probe at once.
   */
  fun requestProbe(force: Boolean) {
    derpTrafficSinceProbe = true
    if (force) lastProbeNanos = Long.MIN_VALUE
  }

  /** Returns to DERP and restarts probing from scratch after the egress path changed. */
  fun resetForEgressChange() {
    state = State.Derp
    directHost = null
    directPort = 0
    pendingTxID = null
    probeRounds = 0
    lastProbeNanos = Long.MIN_VALUE
    lastHeartbeatNanos = Long.MIN_VALUE
    derpTrafficSinceProbe = true
  }

  fun resetProbeRounds() {
    probeRounds = 0
  }

  /**
   * Decides whether a CallMeMaybe gets a fast response: always while fewer than
   * CMM_FAST_ROUNDS probes were made, otherwise only within CMM_BURST_WINDOW_MILLIS
   * after a CMM that followed a CMM_QUIET_GAP_MILLIS gap or found a probe pending.
   */
  fun shouldFastRespondToCallMeMaybe(
    hadPendingProbe: Boolean,
    now: Long = System.nanoTime(),
  ): Boolean {
    val last = lastCMMReceivedNanos
    val quietFor = if (last == Long.MIN_VALUE) Long.MAX_VALUE else now - last
    val enteredQuietMode = quietFor >= CMM_QUIET_GAP_MILLIS * 1_000_000L
    // Stamped on every call, so a steady stream of CallMeMaybes never reopens the window through
    // the quiet-gap rule.
    lastCMMReceivedNanos = now
    if (enteredQuietMode || hadPendingProbe) {
      // Example: a CallMeMaybe at t=0 after 30s of quiet keeps responses fast until t=15s.
      cmmFastWindowUntilNanos = now + CMM_BURST_WINDOW_MILLIS * 1_000_000L
    }
    val coldStartBudgetOpen = probeRounds < CMM_FAST_ROUNDS
    val withinBurstWindow =
      cmmFastWindowUntilNanos != Long.MIN_VALUE && now <= cmmFastWindowUntilNanos
    return coldStartBudgetOpen || withinBurstWindow
  }

  /**
   * Direct-state heart beat rule.
   *
   * Returns true, and records the time, when a heartbeat to (directHost, directPort) is due.
   */
  fun takeDirectHeartbeatDue(now: Long = System.nanoTime()): Boolean {
    if (state != State.Direct) return false
    val host = directHost ?: return false
    // Guards against an unusable endpoint even while the state is Direct.
    if (host.isEmpty() || directPort <= 0) return false
    val sinceHeartbeat = if (lastHeartbeatNanos == Long.MIN_VALUE) Long.MAX_VALUE else now - lastHeartbeatNanos
    if (sinceHeartbeat < DIRECT_HEARTBEAT_INTERVAL_MILLIS * 1_000_000L) return false
    lastHeartbeatNanos = now
    return true
  }

  /**
   * Per-tick maintenance. Returns a fresh ping-probe payload if one is ready
   * to send, or null otherwise.
   */
  fun tick(now: Long = System.nanoTime(), forceHandshake: () -> Unit): ByteArray? {
    // Direct state: if the direct path has been silent for the timeout, fall
    // back to DERP + schedule fresh probes.
    if (state == State.Direct) {
      // Example: a pong at t=0 followed by no direct inbound drops the peer to DERP on the first
      // tick at or after t=10s.
      if (now - lastInboundNanos >= DIRECT_SILENCE_TIMEOUT_MILLIS * 1_000_000L) {
        state = State.Derp
        directHost = null
        directPort = 0
        lastHeartbeatNanos = Long.MIN_VALUE
        derpTrafficSinceProbe = true // allow kicking off fresh probes right now
        // This can still return null if the backoff window from the last probe is open.
        return maybeProbe(now)
      }
      // No probes are made while the direct path is live.
      return null
    }

    return maybeProbe(now)
  }

  companion object {
    /** Minimum spacing between direct-path heartbeats. */
    const val DIRECT_HEARTBEAT_INTERVAL_MILLIS = 3L * 1_000L

    /** Direct-path silence after which the peer falls back to DERP. */
    const val DIRECT_SILENCE_TIMEOUT_MILLIS = 10L * 1_000L

    /** Probe interval: 5000ms, doubling per round, capped at 60_000ms. */
    const val PROBE_INTERVAL_MILLIS = 5L * 1_000L
    const val PROBE_INTERVAL_MAX_MILLIS = 60L * 1_000L


    /** CallMeMaybe is always fast-responded while probeRounds is below this. */
    const val CMM_FAST_ROUNDS = 6

    const val CMM_QUIET_GAP_MILLIS = 30L * 1_000L
    const val CMM_BURST_WINDOW_MILLIS = 15L * 1_000L
  }
}
