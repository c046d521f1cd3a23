/*
 * Reads the shared counter when invoked, so the count shown is its value at logging time.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.internal.Ref

private class ExpireRecordsLog(private val kept: Ref.IntRef) : () -> String {
    override fun invoke() = "DNS Records expired: ${kept.element} to be looked up again"
}
