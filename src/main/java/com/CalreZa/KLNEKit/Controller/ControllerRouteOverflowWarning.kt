/*
 * Builds a log message naming the request path whose route overflowed the stack.
 */
package com.CalreZa.KLNEKit.Controller

class ControllerRouteOverflowWarning(private val exchange: KLControllerServer.ControllerExchange) : () -> String {
    override fun invoke(): String = "Controller route ${exchange.requestURI.path} overflowed the stack"
}
