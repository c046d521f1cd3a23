/*
 * Renders one pool entry for a joined list by passing it to KLLogManager.boundedString with limit
 * 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal object BoundedPoolEntryTransform : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence =
        KLLogManager.boundedString(it, 96)
}
