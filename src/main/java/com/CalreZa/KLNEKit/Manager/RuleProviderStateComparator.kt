package com.CalreZa.KLNEKit.Manager

import java.util.Comparator

/** Orders provider states by their name. [T] is [KLRuleProviderState] in use. */
class RuleProviderStateComparator<T>(
    private val comparator: Comparator<in String>
) : Comparator<T> {
    /**
     * Throws ClassCastException for any argument that isn't a KLRuleProviderState. Names are
     * ordered by the supplied string comparator.
     */
    override fun compare(a: T, b: T): Int {
        val x = a as KLRuleProviderState
        val y = b as KLRuleProviderState
        return comparator.compare(x.name, y.name)
    }
}
