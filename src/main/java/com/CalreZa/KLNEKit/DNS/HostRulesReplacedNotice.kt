/*
 * Lazily builds a notice that all host rules were replaced.
 */
package com.CalreZa.KLNEKit.DNS

class HostRulesReplacedNotice : () -> String {
    override fun invoke(): String = "All Host Rules Replaced"
}
