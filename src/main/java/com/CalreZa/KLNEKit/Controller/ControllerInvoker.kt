/*
 * Adapts a stored writer and argument into a one-argument function so a KLControllerServer route
 * can be called later. The argument passed at call time is cast to a Function1 and handed to that
 * route as its last parameter.
 */
package com.CalreZa.KLNEKit.Controller

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import kotlin.jvm.internal.z_2

// Callback that forwards its argument to a KLControllerServer handler chosen by kind:
// 0=configSectionRoute2, 1=selectPolicyForGroup2, 2=reloadConfigurationRoute.
class ControllerInvoker(
    val writer: KLControlHostWriter,
    val arg: Any?,
    val kind: Int,
) : Function1<Any?, Any?> {
    /**
     * Any kind other than 0 or 1 selects reloadConfigurationRoute. If arg's type does not match
     * the selected route, the cast throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> KLControllerServer.configSectionRoute2(writer, arg as String, p1 as Function1<Any?, Any?>)
            1 -> KLControllerServer.selectPolicyForGroup2(writer, arg as KLAdapterFactory, p1 as Function1<Any?, Any?>)
            else -> KLControllerServer.reloadConfigurationRoute(writer, arg as z_2, p1 as Function1<Any?, Any?>)
        }
}
