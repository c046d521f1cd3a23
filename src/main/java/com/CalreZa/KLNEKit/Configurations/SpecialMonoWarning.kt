package com.CalreZa.KLNEKit.Configurations

import ci.Thunk

class SpecialMonoWarning : Thunk {
    /**
     * Fixed text that does not say which parameter was bad.
     */
    override fun invoke(): String = "mono policy parser error, bad parameter"
}
