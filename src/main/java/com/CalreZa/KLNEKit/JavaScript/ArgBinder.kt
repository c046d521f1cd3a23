/*
 * Packs one of two fixed call targets and their captured arguments into a single Function1, so a
 * caller gets a one-argument callback without a separate class for each target. The secondary
 * constructor that is used fixes switchIndex. invoke later casts the stored values back to the
 * types that constructor took and appends the callback argument last.
 */
package com.CalreZa.KLNEKit.JavaScript

import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import kotlin.jvm.internal.u_2
import kotlin.jvm.internal.x_2

class ArgBinder private constructor(
    private val switchIndex: Int,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val longArg: Long,
) : Function1<Any?, Any?> {

    constructor(
        manager: KLSJSScriptManager,
        script: KLSJSScript,
        name: String,
        type: KLSJSScriptType,
        longArg: Long,
    ) : this(0, manager, script, name, type, longArg)

    /**
     * Selects the probe path. The callback is kept in arg2, and the argument given to invoke must
     * be a Boolean or null.
     */
    constructor(
        first: u_2,
        longArg: Long,
        callback: Function1<Any?, Any?>,
        second: u_2,
        third: x_2,
    ) : this(1, first, callback, second, third, longArg)

    // Runs the lambda body selected by switchIndex.
    override fun invoke(p1: Any?): Any? {
        // Any index other than 0 takes the probe branch. A p1 of the wrong type fails here with
        // ClassCastException.
        return when (switchIndex) {
            0 -> {
                KLSJSScriptManager.handleScriptResult(
                    arg1 as KLSJSScriptManager,
                    arg2 as KLSJSScript,
                    arg3 as String,
                    arg4 as KLSJSScriptType,
                    longArg,
                    p1 as String,
                )
            }
            else -> {
                KLAddressFamilyHealth.dispatchProbeRound(
                    arg1 as u_2,
                    longArg,
                    arg2 as Function1<Any?, Any?>,
                    arg3 as u_2,
                    arg4 as x_2,
                    p1 as Boolean?,
                )
            }
        }
    }
}
