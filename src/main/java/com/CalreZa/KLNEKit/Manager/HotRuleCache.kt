package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

/** Bounded, access-ordered LRU cache of rules keyed by string. */
class HotRuleCache : LinkedHashMap<String, KLRule>(500, 0.75f, true) {
    /**
     * Access order means get() refreshes an entry; the 501st insert evicts the least recently
     * used.
     */
    public override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, KLRule>?) = size > 500
}
