/*
 * Immutable holder for whether a script ran, its done action and an optional result map.
 */
package com.CalreZa.KLNEKit.JavaScript

data class ScriptExecutionResult(
    val executed: Boolean,
    val action: KLSJSDoneAction,
    val result: Map<String, Any?>?,
)
