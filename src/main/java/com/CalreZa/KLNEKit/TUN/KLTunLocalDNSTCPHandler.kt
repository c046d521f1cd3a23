/*
 * Serves DNS over TCP for one local connection: incoming bytes are buffered, split into two-byte
 * length-prefixed messages, and each message is answered by a fake record or through
 * askDNSManager. Questions queue in arrival order and only answered questions at the head are
 * written, so replies keep request order. All state sits under one lock while pump runs actions
 * outside it, and a pumping flag lets one caller drive the loop at a time. Framing errors or
 * overflow record a failure that is logged before the connection closes.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.ByteArrayOutputStream

internal class KLTunLocalDNSTCPHandler(
    private val destinationHost: String,

    private val destinationPort: Int,

    private val sourceHost: String,

    private val sourcePort: Int,

    private val maxPendingBytes: Int,

    private val writeAnswer: (ByteArray) -> Unit,

    private val closeConnection: () -> Unit,

    private val askDNSManager: (ByteArray, String, Int, (ByteArray) -> Unit) -> Unit =
        KLDNSManager::query,

    private val readMore: () -> Unit = {}
) {
    sealed interface Action {
        data class Ask(val data: ByteArray, val question: Question) : Action
        data class Write(val data: ByteArray) : Action
        data class Fail(val reason: String) : Action
    }

    // Queue slot for one message. Once answered is set, a second callback for this slot is
    // ignored, and a null answer later fails the connection.
    class Question {
        var answered = false
        var answer: ByteArray? = null
    }

    private val lock = Any()
    private var active = true
    private var inbound = ByteArray(0)
    private val questions = ArrayDeque<Question>()
    private var failure: String? = null
    private var pumping = false

    fun consume(data: ByteArray) {
        synchronized(lock) {
            if (!active) {
                return
            }
            // The check subtracts so it cannot overflow Int, and inbound never exceeds
            // maxPendingBytes, so the right side is never negative.
            if (data.size > maxPendingBytes - inbound.size) {
                failLocked("pending input exceeds $maxPendingBytes bytes")
            } else if (data.isNotEmpty()) {
                inbound = inbound + data
            }
        }
        // Pumps after a failure too, so the recorded Fail action is delivered.
        pump()
    }

    // Also drops any pending failure, so a Fail that has not been pumped yet is never delivered;
    // closeConnection is not called here.
    fun close() {
        synchronized(lock) {
            active = false
            inbound = ByteArray(0)
            questions.clear()
            failure = null
        }
    }

    fun start() {
        pump()
    }

    private fun pump() {
        var shouldReadMore = false
        synchronized(lock) {
            if (pumping) {
                return
            }
            pumping = true
        }

        try {
            while (true) {
        val action = synchronized(lock) {
            val nextAction = nextActionLocked()
            if (nextAction == null) {
                // Clearing pumping in the same locked block that found no work means an answer
                // arriving afterward sees the flag clear and pumps itself.
                pumping = false
                // More input is requested only while questions remain below MAX_IN_FLIGHT, which
                // throttles the reader.
                shouldReadMore = active && questions.size < MAX_IN_FLIGHT
            }
            nextAction
        }
        if (action == null) {
            break
            }
        when (action) {
            is Action.Ask -> ask(action)
            is Action.Write -> writeAnswer(action.data)
            is Action.Fail -> {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({
                        "DNS over TCP $sourceHost:$sourcePort -> $destinationHost:$destinationPort: ${action.reason}; closing"
                    }, level)
                }
                closeConnection()
            }
        }
            }
        } catch (exception: Exception) {
            // Releases the pumping flag as well, so later calls are not blocked before the
            // exception is rethrown.
            close()
            synchronized(lock) {
                pumping = false
            }
            closeConnection()
            throw exception
        }
        if (shouldReadMore) {
            readMore()
        }
    }

    private fun ask(action: Action.Ask) {
        val isActive = synchronized(lock) { active }
        if (!isActive) {
            return
        }

        // A fake answer arrives synchronously; answered then calls pump, which returns early
        // because this loop still holds the flag and will collect the answer on its next pass.
        if (KLFakeDNSManager.needFakeDNS(destinationHost, destinationPort)) {
            val fakeResponse = KLFakeDNSManager.fakeDNSRecordForDNSRequest(action.data)
            if (fakeResponse != null) {
                answered(action.question, fakeResponse)
                return
            }
        }

        // The callback may run later on another thread; answered ignores it after close.
        askDNSManager(action.data, sourceHost, sourcePort) { answer ->
            answered(action.question, answer)
        }
    }

    private fun answered(question: Question, answer: ByteArray?) {
        synchronized(lock) {
            if (!active || question.answered) {
                return
            }
            question.answered = true
            question.answer = answer
        }
        pump()
    }

    private fun nextActionLocked(): Action? {
        failure?.let {
            failure = null
            return Action.Fail(it)
        }

        if (!active) {
            return null
        }

        // A slow lookup at the head holds back every later answer until it finishes.
        if (questions.firstOrNull()?.answered == true) {
            val payload = ByteArrayOutputStream()
            while (questions.firstOrNull()?.answered == true) {
                val answer = questions.removeFirst().answer
                // Each answer must fit the 16-bit prefix; for example, 300 bytes becomes 0x01
                // 0x2C. Answers framed before a bad one are still written, and the Fail comes on
                // the next call.
                if (answer == null || answer.isEmpty() || answer.size > 0xFFFF) {
                    failLocked("an answer does not fit a DNS frame")
                    break
                }
                payload.write(answer.size shr 8)
                payload.write(answer.size and 0xFF)
                payload.write(answer)
            }
            if (payload.size() > 0) {
                return Action.Write(payload.toByteArray())
            }
            return nextActionLocked()
        }

        if (questions.size >= MAX_IN_FLIGHT || inbound.size < 2) {
            return null
        }

        // Each DNS message over TCP is preceded by a two-byte big-endian length.
        val messageSize = (inbound[0].toInt() and 0xFF shl 8) or
            (inbound[1].toInt() and 0xFF)
        // Twelve bytes is the fixed DNS header size.
        if (messageSize < 12) {
            failLocked("a frame is shorter than a DNS header")
            return nextActionLocked()
        }
        // Example: prefix 0x00 0x1D means 29 bytes, so 31 bytes must be buffered first.
        if (inbound.size < messageSize + 2) {
            return null
        }

        val message = inbound.copyOfRange(2, 2 + messageSize)
        inbound = inbound.copyOfRange(2 + messageSize, inbound.size)
        return Action.Ask(message, Question().also { questions.addLast(it) })
    }

    // Dropping the queued questions discards their pending answers; the reason surfaces on the
    // next nextActionLocked call.
    private fun failLocked(reason: String) {
        active = false
        inbound = ByteArray(0)
        questions.clear()
        failure = reason
    }

    companion object {
        const val MAX_IN_FLIGHT = 32
    }
}
