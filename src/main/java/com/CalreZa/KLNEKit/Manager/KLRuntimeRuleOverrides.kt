/*
 * Gathers runtime-rule family names in a lock-guarded, insertion-ordered set, and take drains it.
 * Repeats before a take collapse to one entry, and each noted family reaches one take.
 */
package com.CalreZa.KLNEKit.Manager

/**
 * Collects the runtime-rule families noted since the last [take].
 */
object KLRuntimeRuleOverrides {
    private val lock = Any()
    private val families = linkedSetOf<String>()

    const val FAMILY_HEADER_REWRITE = "header-rewrite"
    const val FAMILY_URL_REWRITE = "url-rewrite"
    const val FAMILY_MITM = "mitm"
    const val FAMILY_MOCK = "mock"
    const val FAMILY_BODY_REWRITE = "body-rewrite"
    const val FAMILY_MODULE = "module"

    fun note(family: String) {
        if (family.isEmpty()) return
        synchronized(lock) { families.add(family) }
    }

    /**
     * Copies and clears under one lock, so a concurrent note lands in this result or in the next
     * one.
     */
    fun take(): Set<String> = synchronized(lock) {
        if (families.isEmpty()) {
            emptySet()
        } else {
            val copy = families.toSet()
            families.clear()
            copy
        }
    }
}
