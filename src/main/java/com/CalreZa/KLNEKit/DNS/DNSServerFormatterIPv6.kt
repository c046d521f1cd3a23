/*
 * Shapes one IPv6 DNS server entry for logs through KLLogManager.boundedString with bound 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val DNSServerFormatterIPv6: (String) -> CharSequence = {
    KLLogManager.boundedString(it, 96)
}
