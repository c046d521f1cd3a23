/*
 * Holds a read-only snapshot of one rule provider's settings, rule count, last update, error text
 * and warnings.
 */
package com.CalreZa.KLNEKit.Manager

data class KLRuleProviderState(
    val name: String,
    val type: String,
    val behavior: String,
    val url: String,
    val format: String,
    val isInline: Boolean,
    val ruleCount: Int,
    val lastUpdated: Long,
    val lastError: String,
    val warnings: List<String>
) {
    /**
     * Failing exactly when lastError holds any text.
     */
    val isFailing: Boolean
        get() = lastError.isNotEmpty()
}
