package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import kotlin.jvm.internal.Ref
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.path.Path

/**
 * Path output and path mutation in one object. For [kind] 0 each emitted value and path go to the
 * function held in [value]; for any other kind they go to [KLJQUpdate.storeValue]. [apply] combines
 * the node held in [value] with the node being mutated.
 */
internal class KLJQPathMutation(val kind: Int, val value: Any?) : PathOutput, Path.Mutation {
    /**
     * Which cast runs depends on kind, so a kind paired with the wrong value fails with
     * ClassCastException only here, not at construction.
     */
    override fun emit(input: JsonNode, path: Path) {
        when (kind) {
            0 -> KLJQRuntime.Call.eachWithPath(
                value as (JsonNode, Path) -> Unit,
                input,
                path
            )
            else -> KLJQUpdate.storeValue(value as Ref.ObjectRef<JsonNode>, input, path)
        }
    }

    /**
     * This casts value to JsonNode for every kind, so it only works when value holds a node.
     */
    override fun apply(p: JsonNode): JsonNode = KLJQUpdate.keepFirst(value as JsonNode, p)
}
