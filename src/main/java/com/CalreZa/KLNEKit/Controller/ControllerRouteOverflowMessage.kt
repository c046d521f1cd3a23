/*
 * Lazily builds the log text naming the request path of a controller route that overflowed the
 * stack.
 */
package com.CalreZa.KLNEKit.Controller

class ControllerRouteOverflowMessage(
    private val exchange: KLControllerServer.ControllerExchange,
) : () -> String {
    override fun invoke(): String =
        "Controller route ${exchange.requestURI.path} overflowed the stack"
}
