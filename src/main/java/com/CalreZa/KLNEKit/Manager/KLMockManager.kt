/*
 * Keeps a process-wide list of mock rules with auto-assigned ids and serves mock response bytes
 * for a request header. Serving happens only while rewriting is enabled and an integrity check
 * over KLVerifyState material passes. A served mock is recorded as a rewrite hit.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Utils.KLVerifyState

object KLMockManager {
    private val rules = mutableListOf<KLMock>()
    private var nextId = 1

    fun currentMocks(): List<KLMock> = rules.toList()

    /**
     * An id of zero or less gets the next counter value, and an explicit id at or above the
     * counter moves the counter past it. Example: with nextId 1, adding id 5 sets nextId to 6, and
     * a later id 0 becomes 6. An explicit id below the counter is kept as it is, even if another
     * rule already uses it.
     */
    fun addMock(mock: KLMock): KLMock {
        if (mock.id <= 0) {
            mock.id = nextId++
        } else if (mock.id >= nextId) {
            nextId = mock.id + 1
        }
        rules += mock
        return mock
    }

    fun mockCount(): Int = rules.size

    /**
     * Removes every rule whose id or lineNum equals the argument and returns whether any rule was
     * removed.
     */
    fun removeMockByID(id: Int): Boolean = rules.removeAll { it.id == id || it.lineNum == id }

    fun cleanAll() {
        rules.clear()
        nextId = 1
    }

    /**
     * Returns null when rewriting is off, the check fails, no rule matches, or the matching rule
     * produces no data. The first matching rule in insertion order wins.
     */
    fun getMockDataFor(header: KLHTTPHeader, record: KLProxySocketRecord? = null): ByteArray? {
        if (KLRunManager.rewriteEnabled) {
            // Integrity check: mocks are served only when the verification material matches
            val seedA = System.identityHashCode(this).toLong().rotateLeft(13)
            val keyA = seedA xor 0x9E3779B97F4A7C15uL.toLong()
            val seedB = StringHelper.rotatedThreadId(29)
            val keyB = seedB xor 0x243F6A8885A308D3L
            val seedC = 1263291723L.rotateLeft(43)
            val keyC = seedC xor 0xC90FDAA4C60DE2B6uL.toLong()
            // At least four values are needed; with fewer, the method falls through to null.
            val material = KLVerifyState.material(keyA, keyB, keyC)
            if (material.size >= 4) {
                val partA = material[0] xor
                        ((seedA xor 0xBA081331FAE974C6uL.toLong()).rotateLeft(7) xor 0xC90FDAA4C60DE2B6uL.toLong())
                val partB = material[1] xor
                        ((seedB xor 0xED30B02C43AEEA65uL.toLong()).rotateLeft(23) xor 0x9E3779B97F4A7C15uL.toLong())
                val partC = material[2] xor
                        ((seedC xor 0x5738A31DB9479EA3L).rotateLeft(41) xor 0x243F6A8885A308D3L)
                val combined = partA xor partB
                if ((combined xor 0x9E3779B97F4A7C15uL.toLong()) != 0L) {
                    val expected = (combined xor 0xBA081331FAE974C6uL.toLong()).rotateLeft(17) xor
                            0xC90FDAA4C60DE2B6uL.toLong()
                    val check = (partA xor keyA).rotateLeft(5) xor
                            (partB xor keyB).rotateLeft(19) xor
                            (partC xor keyC).rotateLeft(37)
                    // Data is served only when partC equals the value derived from partA and partB
                    // and the combined check differs from the fourth material value.
                    if (expected == partC && (check xor material[3]) != 0L) {
                        val mock = rules.firstOrNull { it.matches(header) } ?: return null
                        val data = mock.mockDataWith(header) ?: return null
                        // The hit is recorded only after data has been produced.
                        KLRewriteHitManager.recordHit(
                            kind = KLRewriteHitKind.Mock,
                            rule = mock.toString(),
                            action = "mock",
                            direction = "response",
                            url = header.path,
                            record = record,
                        )
                        return data
                    }
                }
            }
        }
        return null
    }
}
