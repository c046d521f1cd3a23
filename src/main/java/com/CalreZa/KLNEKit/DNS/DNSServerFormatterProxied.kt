/*
 * Shapes one policy-routed DNS server entry through KLLogManager.boundedString with bound 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val DNSServerFormatterProxied: (String) -> CharSequence = {
    KLLogManager.boundedString(it, 96)
}
