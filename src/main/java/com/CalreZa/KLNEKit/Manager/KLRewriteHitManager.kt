/*
 * Counts rule hits per (kind, rule) key in one shared table and, when a record is given, also adds
 * a trace entry to that record. recordHit chooses the text to key on (redacted when
 * KLConfiguration.redactServerInfo is set), then updates the totals and the table under one lock.
 * The readers copy the state under that lock and sort or map the copy outside it. cleanAll clears
 * the total, the dropped count and both maps together.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Record.KLProxySocketRecord

/**
 * Aggregate rule-hit counters plus per-record traces.
 */
object KLRewriteHitManager {

    /**
     * Per-record rule-trace cap.
     */
    const val MAXIMUM_PER_RECORD = 16

    /**
     * Once this many distinct keys exist, hits on new keys only increase dropped, while keys
     * already present keep counting.
     */
    private const val MAXIMUM_DISTINCT_RULES = 512
    private const val MAXIMUM_RULE_LENGTH = 512

    class Tally(val kind: String, val rule: String) {
        var count: Long = 0
        var lastTime: Double = 0.0
    }

    private var total: Long = 0
    private var dropped: Long = 0
    /**
     * Keyed by kind wire name, a newline, then the rule text, and shares its keys with
     * hiddenRules.
     */
    private val counts = LinkedHashMap<String, Tally>()
    /**
     * Holds the credential-safe rule text for each key, which hitCountsHidingCredentials reads.
     */
    private val hiddenRules = LinkedHashMap<String, String>()
    private val lock = Any()

    /**
     * Uses hiddenText instead of rule when it is given, then removes credentials and truncates the
     * result.
     */
    private fun hiddenRule(rule: String, hiddenText: String?): String =
        KLLogManager.credentialSafeText(hiddenText ?: rule).take(MAXIMUM_RULE_LENGTH)

    /** Reset counters. */
    fun cleanAll() = synchronized(lock) {
        counts.clear()
        hiddenRules.clear()
        total = 0
        dropped = 0
    }

    /** Total rule-hit events recorded since launch or last `cleanAll()`. */
    fun totalHitCount(): Long = synchronized(lock) { total }

    /** Events dropped because the (kind, rule) table was already at capacity. */
    fun droppedRuleCount(): Long = synchronized(lock) { dropped }

    fun hitCounts(): List<Map<String, Any?>> {
        val rows = synchronized(lock) {
            // Copies each Tally inside the lock so that later increments cannot change rows while
            // they are sorted.
            counts.values.map { t -> Tally(t.kind, t.rule).apply { count = t.count; lastTime = t.lastTime } }
        }
            .sortedWith(compareByDescending<Tally> { it.count }.thenBy { it.rule })
        return rows.map {
            mapOf(
                "kind" to it.kind,
                "rule" to it.rule,
                "count" to it.count,
                "last_time" to it.lastTime,
            )
        }
    }

    fun hitCountsHidingCredentials(): List<Map<String, Any?>> {
        val hidden = synchronized(lock) { hiddenRules.toMap() }
        return hitCounts().map { row ->
            val key = "${row["kind"]}\n${row["rule"]}"
            // Falls back to redacting the row's own text when its key is absent, such as a key
            // added after the hidden snapshot was taken.
            row + ("rule" to (hidden[key] ?: KLLogManager.credentialSafeText(row["rule"]?.toString())))
        }
    }

    /**
     * Record one rule-hit event, bucketed by `(kind, rule)`.
     * When `record` is given, the hit is also appended to that record's inline
     * trace (under the per-record cap), carrying the rule's action/direction
     * and a capped URL.
     */
    fun recordHit(
        kind: KLRewriteHitKind,
        rule: String?,
        action: String? = null,
        direction: String? = null,
        url: String? = null,
        record: KLProxySocketRecord? = null,
        hiddenText: String? = null,
    ) {
        // A null or empty rule name is recorded as "(unnamed rule)".
        val safeRule = if (rule.isNullOrEmpty()) "(unnamed rule)" else rule
        val redactServerInfo = KLConfiguration.redactServerInfo
        // With redaction on, the key itself uses redacted text, so two rules that redact to the
        // same text share one tally.
        val safeHiddenRule = if (redactServerInfo) hiddenRule(safeRule, hiddenText) else safeRule.take(MAXIMUM_RULE_LENGTH)
        val now = System.currentTimeMillis() / 1000.0
        synchronized(lock) {
            total += 1
            val key = "${kind.wireName}\n$safeHiddenRule"
            val tally = counts[key]
            if (tally != null) {
                tally.count += 1
                tally.lastTime = now
            } else {
                if (counts.size >= MAXIMUM_DISTINCT_RULES) {
                    dropped += 1
                } else {
                    counts[key] = Tally(kind.wireName, safeHiddenRule).apply { count = 1; lastTime = now }
                    // With redaction off, a credential-safe form is still stored here, so the
                    // hiding view never shows the raw key.
                    hiddenRules[key] = if (redactServerInfo) safeHiddenRule else hiddenRule(safeRule, hiddenText)
                }
            }
        }
        if (record == null) return
        val entry = mutableMapOf<String, Any?>(
            "kind" to kind.wireName,
            "rule" to safeHiddenRule,
            "time" to now,
        )
        if (!action.isNullOrEmpty()) entry["action"] = action
        if (!direction.isNullOrEmpty()) entry["direction"] = direction
        // Only the URL is capped, while action and direction are stored as given.
        if (!url.isNullOrEmpty()) entry["url"] = url.take(MAXIMUM_RULE_LENGTH)
        record.appendRewriteHit(entry, MAXIMUM_PER_RECORD)
    }
}
