/*
 * Adapts two values captured at construction, plus four call arguments, into a direct
 * KLControllerServer route call, so a route fits where a four-argument function is expected.
 */
package com.CalreZa.KLNEKit.Controller

import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.z_2

/** Forwards a four-argument callback to one of two KLControllerServer routes, chosen by [variant]. */
class ControllerRouteInvoker(val first: Any?, val variant: Int, val second: Any?) : (Any?, Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        return when (variant) {
            // Any variant other than 0 takes the latch route; arguments of the wrong type fail
            // with ClassCastException.
            0 -> KLControllerServer.diagnosticsRoute2(first as ControllerRouteContext, second as String, p1 as Boolean, p2 as Boolean, p3 as List<List<Long>>, p4 as (List<List<Long>>) -> Unit)
            else -> KLControllerServer.diagnosticsRoute1(first as z_2<*>, second as CountDownLatch, p1 as Boolean, p2 as Boolean, p3 as List<List<Long>>, p4 as (List<List<Long>>) -> Unit)
        }
    }
}
