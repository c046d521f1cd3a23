package com.CalreZa.KLNEKit.Manager

import functions.Thunk

class ControllerRefusalLog(private val refusal: String) : Thunk<String> {
    /**
     * Logs the refusal string exactly as given, with no prefix or redaction.
     */
    override fun invoke() = refusal
}
