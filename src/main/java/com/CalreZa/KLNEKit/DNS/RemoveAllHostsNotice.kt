/*
 * Lazily builds a notice that all host rules were removed.
 */
package com.CalreZa.KLNEKit.DNS

class RemoveAllHostsNotice : () -> String {
    override fun invoke(): String = "All Host Rules Removed"
}
