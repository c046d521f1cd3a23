/*
 * Returns a fixed mono policy parse error text when invoked and holds no state.
 */
package com.CalreZa.KLNEKit.Configurations

class SpecialMonoWarning : () -> String {
    override fun invoke(): String = "mono policy parser error, bad parameter"
}
