package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import java.io.Serializable
import net.thisptr.jackson.jq.path.Path

/**
 * A two-argument callback taking a value and its path, whose behaviour is picked by [kind]:
 * 0 calls [KLJQRuntime.takeEmit], any other kind [KLJQRuntime.appendSubstitution].
 */
internal class KLJQFunctionDispatch(
    val first: Serializable,
    val second: Any?,
    val third: Serializable,
    val kind: Int
) : kotlin.jvm.functions.Function2<Any?, Any?, Any?> {
    /**
     * What first, second and third must hold changes with kind, and a mismatch fails only on
     * invocation. p1 must be a JsonNode and p2 a Path.
     */
    override fun invoke(p1: Any?, p2: Any?) = when (kind) {
        0 -> KLJQRuntime.takeEmit(
            first as kotlin.jvm.internal.v_2,
            second as KLJQRuntime.Call,
            third as KLJQStop,
            p1 as JsonNode,
            p2 as Path
        )
        else -> KLJQRuntime.appendSubstitution(
            first as String,
            second as ArrayList<Any?>,
            third as kotlin.jvm.internal.x_2,
            p1 as JsonNode,
            p2 as Path
        )
    }
}
