package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import kotlin.jvm.internal.Ref
import net.thisptr.jackson.jq.Output

/**
 * A jq [Output] whose behaviour is picked by [kind]: 0 hands each value to
 * [KLJQRuntime.substituteWith], any other kind to [captureFirst].
 */
internal class KLJQOutputDispatch(val first: Any?, val kind: Int, val second: Any?) : Output {
    override fun emit(input: JsonNode) {
        when (kind) {
            // Kind 0 needs first as a KLJQRuntime.Call and second as a JsonNode. Other kinds need
            // a Ref and a KLJQStop, and a mismatch fails here.
            0 -> KLJQRuntime.substituteWith(first as KLJQRuntime.Call, second as JsonNode, input)
            else -> captureFirst(first as Ref.ObjectRef<Output?>, second as KLJQStop, input)
        }
    }
}
