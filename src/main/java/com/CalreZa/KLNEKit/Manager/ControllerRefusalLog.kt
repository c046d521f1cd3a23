/*
 * Returns the given refusal text unchanged, as a string-producing function.
 */
package com.CalreZa.KLNEKit.Manager

class ControllerRefusalLog(private val refusal: String) : () -> String {
    override fun invoke() = refusal
}
