package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import threading.newThread
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class KLSJSCronScheduler {
    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        newThread(runnable, "KL.JS.Cron", true)
    }
    /**
     * Keyed by a random UUID per task. The keys are never looked up, so the map is only drained by
     * cancelAll and counted by stateSnapshot.
     */
    private val scheduledTasks = ConcurrentHashMap<String, ScheduledFuture<*>>()
    private val stateLock = Any()
    /**
     * Incremented by every cancelAll; a task whose captured value no longer matches skips its
     * work.
     */
    private var timerGeneration = 1L

    fun scheduleScripts(scripts: List<KLSJSScript>) {
        cancelAll()
        val generation = synchronized(stateLock) { timerGeneration }
        scripts.filter { it.type == KLSJSScriptType.Cron && it.enabled }.forEach { script ->
            val intervalSeconds = intervalSecondsFromCronExpression(script.cronExpression ?: return@forEach)
            if (intervalSeconds <= 0L) return@forEach
            val taskID = UUID.randomUUID().toString()
            val task = scheduler.scheduleAtFixedRate(
                { if (isGenerationCurrent(generation)) executeCronScript(script) },
                intervalSeconds,
                intervalSeconds,
                TimeUnit.SECONDS,
            )
            // If cancelAll ran after the generation was captured, the new task is cancelled
            // instead of stored, so it cannot outlive the cancel.
            val accepted = synchronized(stateLock) {
                if (generation != timerGeneration) return@synchronized false
                scheduledTasks[taskID] = task
                true
            }
            if (!accepted) task.cancel(false)
        }
    }

    fun cancelAll() {
        val tasks = synchronized(stateLock) {
            timerGeneration += 1L
            scheduledTasks.values.toList().also {
                scheduledTasks.clear()
            }
        }
        // cancel(false) does not interrupt a run in progress; the generation bump above keeps
        // later firings from doing work.
        tasks.forEach { it.cancel(false) }
    }

    internal fun intervalSecondsFromCronExpression(expression: String): Long {
        val fields = expression.split(" ")
        if (fields.size != 5) return 0L
        val minutePart = fields[0]
        if (minutePart.startsWith("*/").not()) return 60L
        return minutePart.substring(2).objcIntegerValue().takeIf { it > 0L }?.times(60L) ?: 60L
    }

    internal fun stateSnapshot(): Map<String, Long> = synchronized(stateLock) {
        mapOf(
            "generation" to timerGeneration,
            "timerCount" to scheduledTasks.size.toLong(),
        )
    }

    /**
     * Derives three keys from this instance's identity hash, a per-thread value from StringHelper
     * and a fixed number, then asks KLVerifyState for material. The script runs only when at least
     * four values come back and the derived checks agree; otherwise the method returns silently.
     */
    private fun executeCronScript(script: KLSJSScript) {
        // 运行前校验 KLVerifyState 提供的材料，不通过时不执行脚本。
        val identityMix = System.identityHashCode(this).toLong().rotateLeft(13)
        val identityKey = identityMix xor 0x9e3779b97f4a7c15uL.toLong()
        val seed = StringHelper.rotatedThreadId(29)
        val seedKey = seed xor 0x243f6a8885a308d3L
        val constantMix = 1263289170L.rotateLeft(43)
        val constantKey = constantMix xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(identityKey, seedKey, constantKey)
        if (material.size < 4) return
        val first = (identityMix xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor
                0xc90fdaa4c60de2b6uL.toLong() xor material[0]
        val second = material[1] xor
                ((seed xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
        val third = material[2] xor
                ((0x5738a31db9479ea3L xor constantMix).rotateLeft(41) xor 0x243f6a8885a308d3L)
        val combined = first xor second
        if ((combined xor 0x9e3779b97f4a7c15uL.toLong()) == 0L) return
        val expectedThird = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor
                0xc90fdaa4c60de2b6uL.toLong()
        val checksum = (first xor identityKey).rotateLeft(5) xor
                (second xor seedKey).rotateLeft(19) xor
                (third xor constantKey).rotateLeft(37)
        if (expectedThird == third && (checksum xor material[3]) != 0L) {
            // Each run gets a new bridge, and its completion handler ignores the outcome.
            val bridge = KLSJSBridge().apply { scriptType = KLSJSScriptType.Cron }
            KLSJSEngine.shared.executeScript(script, bridge) { _, _ -> }
        }
    }

    private fun isGenerationCurrent(generation: Long): Boolean = synchronized(stateLock) { generation == timerGeneration }

    /**
     * Reads a leading signed integer and ignores the rest, so "5abc" gives 5 and text without
     * leading digits gives 0.
     */
    private fun String.objcIntegerValue(): Long =
        Regex("^\\s*[+-]?\\d+").find(this)?.value?.trim()?.toLongOrNull() ?: 0L

    companion object {
        val shared = KLSJSCronScheduler()
    }
}
