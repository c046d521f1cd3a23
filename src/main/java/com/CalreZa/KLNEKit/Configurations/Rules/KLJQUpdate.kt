/*
 * Implements jq's update-assignment `lhs |= rhs`. It walks each path that lhs selects and reads
 * that path's current value. The value is then replaced by the first result of rhs. Updates build
 * up in `value` in the order the paths arrive, so later paths see earlier changes. Paths where rhs
 * gives no result are gathered and removed in one delpaths call at the end, and a single result is
 * emitted with a null path.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import kotlin.jvm.internal.Ref
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.Versions
import net.thisptr.jackson.jq.exception.JsonQueryException
import net.thisptr.jackson.jq.path.Path
import net.thisptr.jackson.jq.path.RootPath

internal class KLJQUpdate(private val lhs: Expression, private val rhs: Expression) : Expression {
    override fun apply(scope: Scope, input: JsonNode, path: Path?, output: PathOutput, createPath: Boolean) {
        var value = input
        // Paths whose update produced no value; deleted afterwards
        val deleting = ArrayNode(JsonNodeFactory.instance)
        // Starting from RootPath with createPath true makes lhs report paths, including ones that
        // do not exist yet.
        lhs.apply(scope, input, RootPath.getInstance(), PathOutput { pn, p ->
            var current: Path? = p
            // A null path means lhs produced a plain value. It is accepted as the root only when
            // the input is a value node equal to it; otherwise it is an error.
            if (current == null) {
                current = RootPath.getInstance()
                val compare = if (input.isValueNode)  KLJQValue.compare(input, pn!!) else 1
                if (compare != 0) {
                    val errorMessage = "Invalid path expression with result " + KLJQValue.dump(pn!!)
                    throw JsonQueryException(errorMessage)
                }
            }
            var v = Ref.ObjectRef<JsonNode>()
            // A missing path is read as null.
            v.element = NullNode.getInstance()
            // Reads from the updated `value`, not the original input.
            current!!.get(value, null, PathOutput { a, _ -> v.element = a }, false)
            val replace = firstValue(rhs, scope, v.element as JsonNode)
            // A null from firstValue is treated as rhs producing nothing, which marks the path for
            // deletion.
            if (replace != null) {
                value = current.mutate(value) { replace }
            } else {
                val ptr = ArrayNode(JsonNodeFactory.instance)
                // The path is stored as a JSON array, the form delpaths takes.
                current.toJsonNode(ptr)
                deleting.add(ptr)
            }
        }, true)

        if (deleting.isEmpty) {
            output.emit(value, null)
        } else {
            // Deleting after every update keeps array removals from shifting the indexes of paths
            // still being updated.
            KLJQRuntime.root.getFunction("delpaths", 1)
                .apply(scope, listOf(KLJQConstant(deleting)), value, null, PathOutput { p, _ -> output.emit(p, null) }, Versions.JQ_1_7)
        }
    }

    override fun toString(): String {
        return "($lhs |= $rhs)"
    }
}
