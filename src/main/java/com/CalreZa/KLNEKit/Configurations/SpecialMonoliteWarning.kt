package com.CalreZa.KLNEKit.Configurations

import ci.Thunk

class SpecialMonoliteWarning : Thunk {
    /**
     * Fixed text that does not say which parameter was bad.
     */
    override fun invoke(): String = "monolite policy parser error, bad parameter"
}
