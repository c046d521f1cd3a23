package com.CalreZa.KLNEKit.Communication

import com.CalreZa.KLNEKit.ControlTestSupport
import com.CalreZa.KLNEKit.Manager.KLOutboundMode
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KLComServerManagerTest {
    private val client = KLComClientManager()

    @After
    fun tearDown() {
        client.stop()
        KLRunManager.stop()
    }

    @Test
    fun clientReadsRunningInfoAndChangesOutboundMode() {
        val port = ControlTestSupport.freePort()
        ControlTestSupport.startEngine("external-controller-access = com-pass@127.0.0.1:$port")
        assertEquals(port, KLComServerManager.remotePort)

        val connected = LinkedBlockingQueue<String>()
        val packets = LinkedBlockingQueue<KLComPacket>()
        client.connectCompleteBlock = { connected.put(it ?: "") }
        client.receiveBlock = { packets.put(it) }
        client.startWithHost("127.0.0.1", port, "com-pass")
        assertNotNull(connected.poll(10, TimeUnit.SECONDS))
        // The password reply is the running info (cmd 1).
        assertEquals(1, packets.poll(10, TimeUnit.SECONDS)!!.cmd)

        client.changeOutboundMode(1)
        val reply = packets.poll(10, TimeUnit.SECONDS)!!
        assertEquals(4, reply.cmd)
        assertEquals(1, reply.code)
        assertEquals(KLOutboundMode.Direct, KLPolicyManager.outboundMode)

        client.requestConfiguration()
        val configuration = packets.poll(10, TimeUnit.SECONDS)!!
        assertEquals(2, configuration.cmd)
        assertTrue((configuration.data!!["configuration"] as String).contains("FINAL"))
    }

    @Test
    fun wrongPasswordIsRefused() {
        val port = ControlTestSupport.freePort()
        ControlTestSupport.startEngine("external-controller-access = right@127.0.0.1:$port")
        val refused = LinkedBlockingQueue<Pair<Int, String?>>()
        client.handshakeFailBlock = { code, message -> refused.put(code to message) }
        client.startWithHost("127.0.0.1", port, "wrong")
        val (code, message) = refused.poll(10, TimeUnit.SECONDS)!!
        assertEquals(-3, code)
        assertEquals("Password Not Match", message)
    }

    @Test
    fun framingRoundTripAndMalformedFrames() {
        val packet = KLComPacket(7).apply {
            cmd = 17
            message = "m"
            data = mapOf("domain" to "example.test", "count" to 3)
        }
        val frame = packet.toData()
        val body = ByteArrayInputStream(frame).readComPacketBytes()!!
        assertArrayEquals(frame.copyOfRange(4, frame.size), body)
        val parsed = KLComPacket.parse(body)!!
        assertEquals(7, parsed.id)
        assertEquals(17, parsed.cmd)
        assertEquals(1, parsed.code)
        assertEquals(3L, parsed.data!!["count"])

        // A clean end of stream before a frame is null; a frame cut short or too long throws.
        assertNull(ByteArrayInputStream(ByteArray(0)).readComPacketBytes())
        for (bad in listOf(frame.copyOf(frame.size - 1), byteArrayOf(0x7f, 0, 0, 0), byteArrayOf(0, 0))) {
            try {
                ByteArrayInputStream(bad).readComPacketBytes()
                fail("accepted a malformed frame")
            } catch (_: java.io.IOException) {
            }
        }
        assertNull(KLComPacket.parse("not json".toByteArray()))
        assertNull(KLComPacket.parse("[1]".toByteArray()))
    }
}
