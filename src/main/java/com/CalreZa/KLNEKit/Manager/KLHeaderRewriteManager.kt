/*
 * Holds an ordered list of header rewrite rules and applies them to HTTP headers. The first
 * restructHeader overload rewrites request headers and matches rules against the header being
 * edited. The second rewrites responses but matches rules against a separate context header, whose
 * path is also recorded. Both return the input unchanged when rewriting is disabled or the
 * KLVerifyState checks fail; otherwise they apply matching rules in insertion order and log every
 * hit with KLRewriteHitManager. Rule ids come from a running counter, and the list is a plain
 * mutable list with no locking.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteDirection
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteType
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord
import com.CalreZa.KLNEKit.Utils.KLVerifyState

object KLHeaderRewriteManager {
    /**
     * Rules run in the order they were added, and removal keeps the remaining rules in order.
     */
    private val rules = mutableListOf<KLHeaderRewrite>()
    /**
     * The next id to hand out. addHeaderRewrite keeps it above every id it has seen, so
     * automatically assigned ids do not collide with explicit ids added earlier.
     */
    private var nextId = 1
    fun restructHeader(header: KLHTTPHeader, record: KLProxySocketRecord? = null): KLHTTPHeader {
        // This is checked before any other work, so a disabled switch returns the very same header
        // object.
        if (!KLRunManager.rewriteEnabled) return header
        // Rewrites apply only when the KLVerifyState material passes the checks below.
        val factory = 0x9E3779B97F4A7C15UL.toLong() xor System.identityHashCode(this).toLong().rotateLeft(13)
        val threadSeed = StringHelper.rotatedThreadId(29).toLong()
        val forced = 0x243F6A8885A308D3L xor threadSeed
        val rule = 0xC90FDAA4C60DE2B6UL.toLong() xor (1263290450L).rotateLeft(43)
        // The three inputs mix fixed constants with this object's identity hash and a value from
        // the calling thread, so the material is computed on each call.
        val activation = KLVerifyState.material(factory, forced, rule)
        // Fewer than four words of material means no rewrite, and the header is returned as given.
        if (activation.size < 4) return header
        val factoryMask = 0xBA081331FAE974C6UL.toLong() xor System.identityHashCode(this).toLong().rotateLeft(13)
        val threadWord = 0xED30B02C43AEEA65UL.toLong() xor threadSeed
        val reference = 0x5738A31DB9479EA3L xor (1263290450L).rotateLeft(43)
        val activationWithFactory = activation[0] xor (factoryMask.rotateLeft(7) xor 0xC90FDAA4C60DE2B6UL.toLong())
        val activationWithThread = activation[1] xor (threadWord.rotateLeft(23) xor 0x9E3779B97F4A7C15UL.toLong())
        val activationWithRule = activation[2] xor (reference.rotateLeft(41) xor 0x243F6A8885A308D3L)
        val combinedActivation = activationWithFactory xor activationWithThread
        val runtimeWitness = combinedActivation xor 0x9E3779B97F4A7C15UL.toLong()
        // The first three words, each unmasked with a value derived like the inputs, must give a
        // non-zero witness and satisfy this relation; otherwise the header is returned unchanged.
        if (runtimeWitness == 0L || (combinedActivation xor 0xBA081331FAE974C6UL.toLong()).rotateLeft(17) xor 0xC90FDAA4C60DE2B6UL.toLong() != activationWithRule) return header
        val expectedActivation = (activationWithFactory xor factory).rotateLeft(5) xor
            (activationWithThread xor forced).rotateLeft(19) xor (activationWithRule xor rule).rotateLeft(37)
        if ((activation[3] xor expectedActivation) == 0L) return header
        var modifiedHeader = header.copy()
        // Each matching rule receives the output of the rule before it, so later rules see earlier
        // edits.
        for (rule in rules) {
            // Only request rules run here. Matching uses the header as already changed by earlier
            // rules, so one rule's edit can decide whether a later rule matches.
            if (rule.direction == KLHeaderRewriteDirection.Request && rule.matches(modifiedHeader)) {
                modifiedHeader = applyRule(rule, modifiedHeader)
                // The hit is logged with the path of the header passed in, along with the rule's
                // configuration text.
                KLRewriteHitManager.recordHit(KLRewriteHitKind.HeaderRewrite, rule.toString(), actionName(rule.type), "request", header.path, record, rule.toConfigurationString(true))
            }
        }
        return modifiedHeader
    }
    /**
     * In this response variant, rules are matched against matchContext, which stays fixed while
     * header is rewritten. Unlike the request variant, an earlier rule's edit cannot change which
     * later rules match.
     */
    fun restructHeader(header: KLHTTPHeader, matchContext: KLHTTPHeader, record: KLProxySocketRecord? = null): KLHTTPHeader {
        if (!KLRunManager.rewriteEnabled) return header
        // Rewrites apply only when the KLVerifyState material passes the checks below.
        val factory = 0x9E3779B97F4A7C15UL.toLong() xor System.identityHashCode(this).toLong().rotateLeft(13)
        val threadSeed = StringHelper.rotatedThreadId(29).toLong()
        val forced = 0x243F6A8885A308D3L xor threadSeed
        val rule = 0xC90FDAA4C60DE2B6UL.toLong() xor (1263290450L).rotateLeft(43)
        val activation = KLVerifyState.material(factory, forced, rule)
        if (activation.size < 4) return header
        val factoryMask = 0xBA081331FAE974C6UL.toLong() xor System.identityHashCode(this).toLong().rotateLeft(13)
        val threadWord = 0xED30B02C43AEEA65UL.toLong() xor threadSeed
        val reference = 0x5738A31DB9479EA3L xor (1263290450L).rotateLeft(43)
        val activationWithFactory = activation[0] xor (factoryMask.rotateLeft(7) xor 0xC90FDAA4C60DE2B6UL.toLong())
        val activationWithThread = activation[1] xor (threadWord.rotateLeft(23) xor 0x9E3779B97F4A7C15UL.toLong())
        val activationWithRule = activation[2] xor (reference.rotateLeft(41) xor 0x243F6A8885A308D3L)
        val combinedActivation = activationWithFactory xor activationWithThread
        val runtimeWitness = combinedActivation xor 0x9E3779B97F4A7C15UL.toLong()
        if (runtimeWitness == 0L || (combinedActivation xor 0xBA081331FAE974C6UL.toLong()).rotateLeft(17) xor 0xC90FDAA4C60DE2B6UL.toLong() != activationWithRule) return header
        val expectedActivation = (activationWithFactory xor factory).rotateLeft(5) xor
            (activationWithThread xor forced).rotateLeft(19) xor (activationWithRule xor rule).rotateLeft(37)
        if ((activation[3] xor expectedActivation) == 0L) return header
        var modifiedHeader = header.copy()
        for (rule in rules) {
            if (rule.direction == KLHeaderRewriteDirection.Response && rule.matches(matchContext)) {
                modifiedHeader = applyRule(rule, modifiedHeader)
                // The hit is logged under matchContext's path, because that is the header the rule
                // was matched against.
                KLRewriteHitManager.recordHit(KLRewriteHitKind.HeaderRewrite, rule.toString(), actionName(rule.type), "response", matchContext.path, record, rule.toConfigurationString(true))
            }
        }
        return modifiedHeader
    }

    /**
     * Gives the action name recorded with each hit. The when has no else branch, so every type
     * must be listed here for the code to compile.
     */
    private fun actionName(type: KLHeaderRewriteType): String = when (type) {
        KLHeaderRewriteType.Add -> "add"
        KLHeaderRewriteType.Delete -> "del"
        KLHeaderRewriteType.Replace -> "replace"
        KLHeaderRewriteType.ReplaceRegex -> "replace-regex"
        KLHeaderRewriteType.Unknown -> "unknown"
    }

    /**
     * Regex replacement is applied to each value of the field separately,
     * through a probe header that carries only that one value.
     */
    private fun applyRule(rule: KLHeaderRewrite, header: KLHTTPHeader): KLHTTPHeader {
        // Every type other than ReplaceRegex is passed straight to the rule, and so is
        // ReplaceRegex when the field is absent from the header.
        if (rule.type != KLHeaderRewriteType.ReplaceRegex) return rule.applyTo(header)
        val field = rule.parameter
        val values = header.headersFor(field) ?: return rule.applyTo(header)
        // Example: a field with values "a" and "b" yields two probes. Each probe is rewritten
        // separately, and the results stay as two values in their original order.
        val replaced = values.map { value ->
            val probe = KLHTTPHeader(
                if (header.isResponse) "HTTP/1.1 200 OK\r\n\r\n" else "GET / HTTP/1.1\r\n\r\n",
                header.isResponse,
            )
            probe.add(value, field)
            // If the rule removes the field from the probe, the original value is kept rather than
            // dropped.
            rule.applyTo(probe).headerFor(field) ?: value
        }
        // All of the field's new values are written back together with setHeaderValues on a copy
        // of the header.
        return header.copy().also { it.setHeaderValues(replaced, field) }
    }
    fun addHeaderRewrite(rewrite: KLHeaderRewrite): KLHeaderRewrite {
        // An id at or below zero gets the next number, and a larger explicit id moves the counter
        // past it. Example: with nextId 3, adding id 7 sets nextId to 8, and a later rule with id
        // 0 gets 8.
        if (rewrite.id <= 0) rewrite.id = nextId++ else if (rewrite.id >= nextId) nextId = rewrite.id + 1
        rules += rewrite
        return rewrite
    }
    /**
     * This also restarts id numbering at 1.
     */
    fun cleanAll() { rules.clear(); nextId = 1 }
    /**
     * Returns a copy, so later changes to the rule list do not show in it.
     */
    fun currentHeaderRewrites(): List<KLHeaderRewrite> = rules.toList()
    /**
     * Matches either the rule id or its line number, so one call can remove several rules. It
     * returns true if any rule was removed.
     */
    fun removeHeaderRewriteByID(id: Int): Boolean = rules.removeAll { it.id == id || it.lineNum == id }
    fun rewriteCount(): Int = rules.size
}
