/*
 * Wraps a jq path expression and checks each path it emits before the path passes on. The emitted
 * path is expanded into a JSON array of segments, each segment goes through requireIndexInReach,
 * and only then are the value and path forwarded to the caller's output. Null paths are forwarded
 * unchecked.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.path.Path

internal class KLJQWritablePaths(
  private val paths: Expression
) : Expression {
  override fun apply(scope: Scope, input: JsonNode, path: Path?, output: PathOutput, isLast: Boolean) {
    paths.apply(
      scope,
      input,
      path,
      PathOutput { node, emittedPath ->
        // Check every component of the emitted path before passing it on
        if (emittedPath != null) {
          val segments: com.fasterxml.jackson.databind.node.ArrayNode =
            com.fasterxml.jackson.databind.node.ArrayNode(com.fasterxml.jackson.databind.node.JsonNodeFactory.instance)
          emittedPath.toJsonNode(segments)
          for (segment in segments) {
            requireIndexInReach(segment)
          }
        }

        output.emit(node, emittedPath)
      },
      isLast
    )
  }

  /**
   * Prints as the wrapped expression.
   */
  override fun toString(): String = paths.toString()
}
