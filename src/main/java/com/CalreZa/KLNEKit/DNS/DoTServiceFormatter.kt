/*
 * Shapes one DoT service for logs through KLLogManager.boundedString with bound 160.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val DoTServiceFormatter: (String) -> CharSequence = {
    KLLogManager.boundedString(it, 160)
}
