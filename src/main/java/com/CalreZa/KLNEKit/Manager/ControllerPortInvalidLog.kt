/*
 * Supplies the fixed message for an invalid HTTP control API port.
 */
package com.CalreZa.KLNEKit.Manager

class ControllerPortInvalidLog : () -> String {
    override fun invoke() = "HTTP control API port is invalid"
}
