/*
 * Shapes one DoH service URL for logs through KLLogManager.urlSummary with limit 160.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val DoHServiceFormatter: (String) -> CharSequence = {
    KLLogManager.urlSummary(it, 160)
}
