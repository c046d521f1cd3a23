/*
 * Runs the relay bind handshake for one peer over a UDP relay endpoint. start sends sealed bind
 * requests to each usable relay address. tick resends them on a timer and gives up when the
 * lifetime expires or the attempts run out. handleInboundDatagram answers the relay's challenge
 * and records the first address whose answer the delegate sent. All sends go through the delegate,
 * and after binding, encapsulate wraps data payloads in a Geneve header. Calls share mutable
 * candidate state with no locking.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRelayKt.normalizedRelayHost
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleRelayKt.nowUptimeMs

class KLTailscaleRelayBinder(
    val endpoint: KLTailscaleDiscoUDPRelayEndpoint,
    private val ourDiscoPriv: ByteArray,
    private val peerDiscoPub: ByteArray,
    val generation: Int,
) {
    // Only endpoints with a usable host and a valid port become candidates.
    private val candidates: MutableList<Candidate> = endpoint.addrPorts.mapNotNull { addrPort ->
        val host = normalizedRelayHost(addrPort.ip)
        // The port must fall in 1..65535. An address whose host normalises to null or empty is
        // dropped, and the init block rejects an endpoint that is left with none.
        if (host != null && host.isNotEmpty() && addrPort.port > 0 && addrPort.port <= 65535) {
            Candidate(host = host, port = addrPort.port)
        } else {
            null
        }
    }.toMutableList()

    var state: KLTailscaleRelayBindState =   KLTailscaleRelayBindState.Idle
        private set
    /**
     * Without a delegate every send counts as refused, so candidates never leave Idle and no
     * answer is recorded.
     */
    var delegate: KLTailscaleRelayBinderDelegate? = null

    /**
     * Set once, from the first candidate whose challenge answer the delegate accepted; later
     * answers leave it unchanged. boundPort stays 0 until then.
     */
    var boundHost: String? = null
        private set
    var boundPort: Int = 0
        private set

    /**
     * Zero means start has not run yet; tick measures the bind lifetime from this value.
     */
    private var startedUptime: Long = 0L

    /**
     * Lets didFail fire at most once, even though fail can run on every tick.
     */
    private var reportedFailure: Boolean = false

    fun encapsulate(payload: ByteArray, protocol: Int): ByteArray? {
        // Data is wrapped only after a handshake has picked a bound relay address.
        boundHost ?: return null
        if (payload.isEmpty()) {
            return null
        }
        val header = KLTailscaleGeneveHeader(protocol = protocol, vni = endpoint.vni, control = false)
        return header.encoded() + payload
    }

    /**
     * Returns false when the datagram is not a bind challenge for this endpoint. True means it was
     * consumed, even when it is then ignored.
     */
    fun handleInboundDatagram(datagram: ByteArray, host: String, port: Int): Boolean {
        // The datagram must be longer than the 8-byte header so that the disco body is non-empty.
        if (datagram.size <= ENCAPSULATION_OVERHEAD) {
            return false
        }

        val header = KLTailscaleGeneveHeader.parseHeader(datagram) ?: return false
        if (header.vni != endpoint.vni) {
            return false
        }
        // 31249 is the Geneve protocol id carrying disco control messages.
        if (!header.control || header.protocol != 31249) {
            return false
        }

        val body = datagram.copyOfRange(ENCAPSULATION_OVERHEAD, datagram.size)
        val envelope = KLTailscaleDisco.decode(body, ourDiscoPriv, null, endpoint.serverDisco) ?: return false
        val challenge = envelope.message as? KLTailscaleDiscoBindUDPRelayEndpoint ?: return false
        // Type 5 is the server's bind challenge.
        if (challenge.type != 5) {
            return false
        }
        // Challenges for another VNI or generation are swallowed without an answer.
        if (challenge.vni != header.vni) {
            return true
        }
        if (challenge.generation != generation) {
            return true
        }

        var candidate = candidates.firstOrNull {
            it.host == host && it.port == port
        }
        // A challenge from an address not in the list is adopted as a new BindSent candidate, so
        // it can be answered and tracked.
        if (candidate == null) {
            candidate = Candidate(host = host, port = port, state = KLTailscaleRelayBindState.BindSent)
            candidates.add(candidate)
        }

        // Repeated challenges to an address that was already answered get no second answer.
        if (candidate.state == KLTailscaleRelayBindState.AnswerSent || candidate.state == KLTailscaleRelayBindState.Bound) {
            return true
        }

        // Type 6 answers the challenge.
        val answer = KLTailscaleDiscoBindUDPRelayEndpoint(
            type = 6,
            vni = endpoint.vni,
            generation = generation,
            remoteKey = peerDiscoPub,
            challenge = challenge.challenge,
        )
        val sealed = KLTailscaleDisco.encode(answer, ourDiscoPriv, endpoint.serverDisco) ?: return true
        val outHeader = KLTailscaleGeneveHeader(
            protocol = 31249,
            vni = endpoint.vni,
            control = true,
        )
        val outbound = outHeader.encoded() + sealed

        val accepted = delegate?.sendDatagram(this, outbound, candidate.host, candidate.port) ?: false
        // If the delegate refuses the send, the candidate keeps its state and a later challenge
        // gets another answer.
        if (accepted) {
            candidate.state = KLTailscaleRelayBindState.AnswerSent
            if (boundHost == null) {
                boundHost = candidate.host
                boundPort = candidate.port
            }
            recomputeState()
            delegate?.didCompleteHandshake(this, candidate.host, candidate.port)
        }
        return true
    }

    fun start() {
        // Only the first start sets the clock, so calling start again does not extend the bind
        // lifetime.
        if (startedUptime == 0L) {
            startedUptime = nowUptimeMs()
        }
        for (candidate in candidates) {
            // Only Idle candidates are sent, so a repeat start resends just those whose earlier
            // send was refused.
            if (candidate.state != KLTailscaleRelayBindState.Idle) {
                continue
            }
            sendBind(candidate)
        }
    }

    fun tick(nowUptime: Long = nowUptimeMs()) {
        if (state == KLTailscaleRelayBindState.Bound || boundHost != null) {
            return
        }
        if (startedUptime != 0L && endpoint.bindLifetimeSeconds > 0) {
            // Example: started at 10_000 ms and now at 41_500 ms with a 30 s lifetime gives 31.5 s
            // elapsed, which is over 30, so the binder fails.
            val elapsedSeconds = (nowUptime - startedUptime).toDouble() / 1000.0
            if (elapsedSeconds > endpoint.bindLifetimeSeconds) {
                fail(reason = "bind lifetime expired")
                return
            }
        }

        var anyRetryable = false
        for (candidate in candidates) {
            when (candidate.state) {
                KLTailscaleRelayBindState.Failed -> continue
                KLTailscaleRelayBindState.AnswerSent, KLTailscaleRelayBindState.Bound -> {
                    anyRetryable = true
                    continue
                }
                else -> {
                }
            }
            // Every send counts as an attempt, accepted or not. After 8 sends, the next tick marks
            // the candidate Failed.
            if (candidate.attempts >= MAX_BIND_ATTEMPTS) {
                candidate.state = KLTailscaleRelayBindState.Failed
                continue
            }
            anyRetryable = true
            // Resends when nothing was sent yet or at least BIND_RETRY_MS has passed: a last send
            // at 5_000 ms resends at 6_000 but not at 5_999.
            if (candidate.lastSendUptime == 0L || nowUptime - candidate.lastSendUptime >= BIND_RETRY_MS) {
                sendBind(candidate)
            }
        }

        // Reached only when every candidate is Failed, since every other state sets anyRetryable.
        if (!anyRetryable) {
            fail(reason = "every candidate exhausted its bind attempts")
        }
    }

    private fun fail(reason: String) {
        state = KLTailscaleRelayBindState.Failed
        if (!reportedFailure) {
            reportedFailure = true
            delegate?.didFail(this, reason)
        }
    }

    private fun recomputeState() {
        // Takes the highest-ordinal state among non-failed candidates, so the result follows the
        // declaration order of KLTailscaleRelayBindState; when all candidates have failed it stays
        // Idle.
        var best = KLTailscaleRelayBindState.Idle
        for (candidate in candidates) {
            if (candidate.state == KLTailscaleRelayBindState.Failed) {
                continue
            }
            if (candidate.state.ordinal > best.ordinal) {
                best = candidate.state
            }
        }
        state = best
    }

    private fun sendBind(candidate: Candidate) {
        // Type 4 is the initial bind request.
        val bind = KLTailscaleDiscoBindUDPRelayEndpoint(
            type = 4,
            vni = endpoint.vni,
            generation = generation,
            remoteKey = peerDiscoPub,
            challenge = ByteArray(32),
        )
        val sealed = KLTailscaleDisco.encode(bind, ourDiscoPriv, endpoint.serverDisco)
        // A request that cannot be sealed fails the candidate at once, without counting an
        // attempt.
        if (sealed == null) {
            candidate.state = KLTailscaleRelayBindState.Failed
            return
        }
        val header = KLTailscaleGeneveHeader(
            protocol = 31249,
            vni = endpoint.vni,
            control = true,
        )
        val datagram = header.encoded() + sealed
        // Attempts and send time are recorded before the delegate call, so refused sends still use
        // up attempts and wait out the retry gap.
        candidate.attempts += 1
        candidate.lastSendUptime = nowUptimeMs()
        val accepted = delegate?.sendDatagram(this, datagram, candidate.host, candidate.port) ?: false
        if (accepted) {
            if (candidate.state == KLTailscaleRelayBindState.Idle) {
                candidate.state = KLTailscaleRelayBindState.BindSent
            }
            recomputeState()
        }
    }

    data class Candidate(
        val host: String,
        val port: Int,
        var state: KLTailscaleRelayBindState = KLTailscaleRelayBindState.Idle,
        var attempts: Int = 0,
        var lastSendUptime: Long = 0L,
    )

    companion object {
        const val ENCAPSULATION_OVERHEAD = 8

        private const val BIND_RETRY_MS = 1_000L

        private const val MAX_BIND_ATTEMPTS = 8
    }

    /**
     * Runs after the property initialisers, so candidates is already filtered when its emptiness
     * is checked.
     */
    init {
        require(ourDiscoPriv.size == 32 && peerDiscoPub.size == 32) {
            "disco keys must be 32 bytes"
        }
        require(endpoint.serverDisco.size == 32) { "server disco key must be 32 bytes" }
        require(endpoint.vni <= 0xFFFFFF) { "VNI does not fit 24 bits" }
        require(generation != 0) { "generation must be nonzero" }
        require(candidates.isNotEmpty()) { "endpoint has no usable candidates" }
    }
}
