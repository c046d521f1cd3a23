/*
 * Returns a fixed monolite policy parse error text when invoked and holds no state.
 */
package com.CalreZa.KLNEKit.Configurations

class SpecialMonoliteWarning : () -> String {
    override fun invoke(): String = "monolite policy parser error, bad parameter"
}
