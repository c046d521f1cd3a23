/*
 * Keeps an ordered list of URL rewrite rules with ids and returns the first rule that matches a
 * request header, recording the hit. The lookup returns null unless rewriting is enabled and
 * KLVerifyState material passes checks derived from this object's identity hash, a rotated thread
 * id and a fixed value. rewriteHeader applies the matched rule, or returns the header unchanged.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Utils.KLVerifyState

object KLURLRewriteManager {
    private val rules = mutableListOf<KLURLRewrite>()
    /**
     * The next auto-assigned id, kept above every explicit id that has been added.
     */
    private var nextId = 1

    fun addURLRewrite(rewrite: KLURLRewrite): KLURLRewrite {
        // For example, with nextId 1, an id of 0 becomes 1 and nextId becomes 2; an explicit id of
        // 5 is kept and nextId becomes 6.
        if (rewrite.id <= 0) {
            rewrite.id = nextId++
        } else if (rewrite.id >= nextId) {
            nextId = rewrite.id + 1
        }
        rules.add(rewrite)
        return rewrite
    }

    fun currentURLRewrites(): List<KLURLRewrite> = rules.toList()

    /**
     * Removes every rule whose id or lineNum equals the argument, and returns true if any was
     * removed.
     */
    fun removeURLRewriteByID(id: Int): Boolean = rules.removeAll { it.id == id || it.lineNum == id }

    fun cleanAll() {
        rules.clear()
        nextId = 1
    }

    fun rewriteCount(): Int = rules.size

    fun getRewriteFor(header: KLHTTPHeader, record: KLProxySocketRecord? = null): KLURLRewrite? {
        if (!KLRunManager.rewriteEnabled) return null
        // Rewrites apply only when the verification material checks out.
        val identity = System.identityHashCode(this).toLong().rotateLeft(13)
        val identityKey = identity xor 0x9e3779b97f4a7c15uL.toLong()
        val seed = StringHelper.rotatedThreadId(29)
        val seedKey = seed xor 0x243f6a8885a308d3L
        val fixed = 1263293778L.rotateLeft(43)
        val fixedKey = fixed xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(identityKey, seedKey, fixedKey)
        // With fewer than four material values, no rule is looked up.
        if (material.size < 4) return null
        val first = material[0] xor
            ((identity xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
        val second = material[1] xor
            ((seed xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
        val third = material[2] xor
            ((fixed xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
        // Any failed check returns null: combined must differ from that constant, third must equal
        // expected, and digest must differ from material[3].
        val combined = first xor second
        if ((combined xor 0x9e3779b97f4a7c15uL.toLong()) == 0L) return null
        val expected = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
        val digest = (first xor identityKey).rotateLeft(5) xor
            (second xor seedKey).rotateLeft(19) xor
            (third xor fixedKey).rotateLeft(37)
        if (expected != third || (digest xor material[3]) == 0L) return null
        // The first match wins, so the order in which rules were added decides priority.
        val matched = rules.firstOrNull { it.matches(header) }
        if (matched != null) {
            KLRewriteHitManager.recordHit(
                KLRewriteHitKind.URLRewrite,
                matched.toString(),
                actionName(matched.type),
                "request",
                header.path,
                record
            )
        }
        return matched
    }

    /**
     * Passes no record, so the hit is recorded without one.
     */
    fun rewriteHeader(header: KLHTTPHeader): KLHTTPHeader = getRewriteFor(header)?.handleHTTPHeader(header) ?: header

    private fun actionName(type: KLURLRewriteType): String = when (type) {
        KLURLRewriteType.Header -> "header"
        KLURLRewriteType.C302 -> "302"
        KLURLRewriteType.C307 -> "307"
        KLURLRewriteType.Reject -> "reject"
        KLURLRewriteType.Reject200 -> "reject-200"
        KLURLRewriteType.RejectImg -> "reject-img"
        KLURLRewriteType.RejectDict -> "reject-dict"
        KLURLRewriteType.RejectArray -> "reject-array"
        KLURLRewriteType.RejectTinyGif -> "reject-tinygif"
        KLURLRewriteType.Unknown -> "unknown"
    }
}
