/*
 * Pairs an integer status code with an arbitrary, possibly null body.
 */
package com.CalreZa.KLNEKit.Controller

data class KLControllerInProcessResponse(val statusCode: Int, val body: Any?)
