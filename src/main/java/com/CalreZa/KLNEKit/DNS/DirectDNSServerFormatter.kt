/*
 * Shapes one direct DNS pool entry through KLLogManager.boundedString with bound 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val DirectDNSServerFormatter: (String) -> CharSequence = {
    KLLogManager.boundedString(it, 96)
}
