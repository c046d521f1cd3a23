/*
 * Shared join transform that passes each proxy-server name to KLLogManager.boundedString with a
 * bound of 96.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val ProxyServerNameFormatter: (String) -> CharSequence = {
    KLLogManager.boundedString(it, 96)
}
