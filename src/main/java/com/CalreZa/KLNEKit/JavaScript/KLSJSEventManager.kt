/*
 * Runs enabled Event scripts that handle an event name one at a time, starting each next script
 * from the previous script's completion callback. Events arrive from direct fireEventNamed calls
 * or, while observing, from physical-egress notifications, which fire as network-changed. A
 * lock-guarded observing flag and generation counter tie each notification-driven run to one
 * observing session, so a stop or a restart abandons its remaining scripts. Before any script
 * runs, a check on values derived from KLVerifyState must pass.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate

/**
 * Runs enabled event scripts one after another through [KLSJSEngine.executeScript].
 */
class KLSJSEventManager : KLNotificationDelegate
{
    // Bumped on every start and stop, so a run that captured 2 stops at its next step once
    // stopObserving moves this to 3.
    private var generation = 1L
    private var observing = false
    private val stateLock = Any()

    companion object
    {
        val shared: KLSJSEventManager = KLSJSEventManager()
    }

    fun fireEventNamed(event: String) {
        // Passes no generation, so starting or stopping observation never cancels a direct run.
        fireEventNamed(event, null)
    }

    private fun fireEventNamed(eventName: String, sessionGeneration: Long?) {
        if (eventName.isEmpty()) return

        // Scripts only run when the verification material matches the derived values.
        val identitySeed = System.identityHashCode(this).toLong().rotateLeft(13)
        val identityKey = identitySeed xor 0x9e3779b97f4a7c15uL.toLong()
        val factorySeed = StringHelper.rotatedThreadId(29)
        val factoryKey = factorySeed xor 0x243f6a8885a308d3L
        val constantSeed = 1263289686L.rotateLeft(43)
        val constantKey = constantSeed xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(identityKey, factoryKey, constantKey)
        // With fewer than four entries the check cannot be evaluated, so nothing runs.
        if (material.size < 4) return

        val first = material[0] xor
            ((identitySeed xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor 0xc90fdaa4c60de2b6uL.toLong())
        val second = material[1] xor
            ((factorySeed xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
        val third = material[2] xor
            ((constantSeed xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
        val combined = first xor second
        // Each failed check returns silently, so to callers it looks the same as an event with no
        // matching scripts.
        if ((combined xor 0x9e3779b97f4a7c15uL.toLong()) == 0L) return

        val expected = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor 0xc90fdaa4c60de2b6uL.toLong()
        val digest = (first xor identityKey).rotateLeft(5) xor
            (second xor factoryKey).rotateLeft(19) xor
            (third xor constantKey).rotateLeft(37)
        if (expected != third || (material[3] xor digest) == 0L) return

        // Filters a snapshot of the shared list; later changes to that list are handled per script
        // in executeEventScripts.
        val eligibleScripts = KLSJSScriptManager.shared.currentScripts()
            .filter {
                    script -> script.type == KLSJSScriptType.Event &&
                script.enabled &&
                script.handlesEventNamed(eventName)
            }
        if (eligibleScripts.isEmpty()) return

        executeEventScripts(eligibleScripts, 0, eventName, sessionGeneration)
    }

    fun isObserving(): Boolean =
        synchronized(stateLock) {
            observing
        }

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if(key != "KLPhysicalEgressChangedNotification") return

        val sessionGeneration: Long
        synchronized(stateLock) {
            // The generation is read under the same lock that start and stop use, so the captured
            // value belongs to the session active when the notification arrived.
            if (!observing) return
            sessionGeneration = generation
        }
        fireEventNamed("network-changed", sessionGeneration)
    }

    fun startObserving()
    {
        synchronized(stateLock) {
            if (observing) return
            observing = true
            // Invalidates any run left over from an earlier session.
            generation += 1
        }
        KLNotificationCenter.register("KLPhysicalEgressChangedNotification", this)
    }

    fun stopObserving()
    {
        synchronized(stateLock) {
            if (!observing) return
            observing = false
            generation += 1
        }
        KLNotificationCenter.unregister("KLPhysicalEgressChangedNotification", this)
    }

    private fun isCurrent(sessionGeneration: Long): Boolean =
        synchronized(stateLock) {
            observing && generation == sessionGeneration
        }

    private fun executeEventScripts(
        eventScripts: List<KLSJSScript>,
        index: Int,
        eventName: String,
        sessionGeneration: Long?,
    ) {
        // Checked before every script, so stopping mid-sequence halts the rest at the next step.
        if (sessionGeneration != null && !isCurrent(sessionGeneration)) return
        if (index >= eventScripts.size) return

        val script = eventScripts[index]
        // Scripts may have been removed or changed while earlier ones ran, so each one is checked
        // again and skipped if it no longer qualifies.
        if (!KLSJSScriptManager.shared.currentScripts().contains(script)) {
            executeEventScripts(eventScripts, index + 1, eventName, sessionGeneration)
            return
        }
        if (!script.enabled || script.type != KLSJSScriptType.Event || !script.handlesEventNamed(eventName)) {
            executeEventScripts(eventScripts, index + 1, eventName, sessionGeneration)
            return
        }

        val bridge = KLSJSBridge().apply {
            scriptType = KLSJSScriptType.Event
            firedEventName = eventName
        }
        // The next script starts only from this callback, whatever its arguments, so scripts never
        // overlap; if the engine never calls back, the later scripts never run.
        KLSJSEngine.shared.executeScript(script, bridge) { _, _ ->
            executeEventScripts(eventScripts, index + 1, eventName, sessionGeneration)
        }
    }
}
