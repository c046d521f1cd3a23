/*
 * Shapes one DoH3 service through KLLogManager.redactedString with limit 160, not boundedString.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal val DoH3ServiceFormatter: (String) -> CharSequence = {
    KLLogManager.redactedString(it, 160)
}
