/*
 * Supplies the fixed message for a start skipped because no adapter provider exists.
 */
package com.CalreZa.KLNEKit.TUN.Core

class KLTUNManagerSkippedStartNotice : () -> String {
    override fun invoke(): String {
        return "No TUN platform adapter provider is installed; packet runtime start skipped."
    }
}
