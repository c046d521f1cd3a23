/*
 * Wraps up to seven captured values and a branch index into a no-argument Function0. Branch 0
 * forwards everything to HTTP callback delivery. Branch 1 reads header-rule editor state and
 * passes one rule line to a callback. Any other index builds a RemoteRequest from editor state and
 * passes it on. The MutableState values are read when invoke runs, not when the task is built.
 */
package com.CalreZa.KLNEKit.JavaScript

import app.editor.HeaderRewriteEditorDraft
import remote.RemoteRequest
import androidx.compose.runtime.MutableState
import java.util.UUID

class ScriptInvokeTask(
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val arg5: Any?,
    private val arg6: Any?,
    private val arg7: Any?,
    private val switchIndex: Int,
) : Function0<Any?> {
    // Runs the lambda body selected by switchIndex.
    override fun invoke(): Any? {
        return when (switchIndex) {
            0 -> {
                // arg6 is passed uncast, so it may be any value or null.
                KLSJSEngine.deliverHTTPCallback(
                    arg1 as KLSJSEngine,
                    arg2 as KLSJSEngine.Execution,
                    arg3 as String,
                    arg4 as String,
                    arg5 as Map<String, Any?>,
                    arg6,
                    arg7 as Function0<Any?>,
                )
            }
            1 -> {
                val callback = arg1 as Function1<Any?, Any?>
                val name = (arg2 as MutableState<String>).value
                val condition = (arg3 as MutableState<String>).value
                val operation = (arg4 as MutableState<String>).value
                val headerValue = (arg5 as MutableState<String>).value
                val isResponse = (arg6 as MutableState<Boolean>).value
                val pattern = (arg7 as MutableState<String>).value
                HeaderRewriteEditorDraft(name, condition, operation, headerValue, isResponse, pattern)
                val prefix = if (isResponse) "header-response-" else "header-"
                // Both known prefixes are stripped before the chosen one is added back. For
                // example, "header-response-foo" with isResponse false becomes "foo" and then
                // "header-foo", and "foo" with isResponse true becomes "header-response-foo".
                val normalizedName = prefix + name.removePrefix("header-response-").removePrefix("header-")
                // In the regex-replace form, pattern and value are each quoted after the
                // operation. For example, condition "a", operation "b", pattern "x" and value "y"
                // give a, the name, b, then "x" "y".
                val text = if (normalizedName.endsWith("-replace-regex")) {
                    val regexText = condition.trim().toString()
                    val phase = operation.trim().toString()
                    val matchPattern = pattern.trim().toString()
                    val replacementValue = headerValue.trim().toString()
                    "$regexText $normalizedName $phase \"$matchPattern\" \"$replacementValue\""
                } else {
                    // For the other rule names the value follows the operation after one space.
                    // For example, condition " c ", name "header-x", operation "o" and value " v "
                    // trim to "c header-x o v".
                    val regexText = condition.trim().toString()
                    val phase = operation.trim().toString()
                    // Delete rules carry no value.
                    val replacementValue = if (normalizedName.endsWith("del")) {
                        ""
                    } else {
                        " " + headerValue.trim().toString()
                    }
                    "$regexText $normalizedName $phase$replacementValue"
                }
                callback.invoke(text)
                kotlin.Unit
            }
            else -> {
                val callback = arg1 as Function1<RemoteRequest, kotlin.Unit>
                val request = arg2 as RemoteRequest?
                val payload = arg3 as Int?
                val url = arg4 as MutableState<String>
                val name = arg5 as MutableState<String>
                val method = arg6 as MutableState<String>
                val isOIDC = arg7 as MutableState<Boolean>
                // An existing request keeps its id. A new request gets a random UUID.
                val probeId = request?.id ?: UUID.randomUUID().toString()
                val probeUrl = url.value.trim().toString()
                val probeMethod = name.value.trim().toString()
                // With a null payload the callback is never called and invoke only returns Unit.
                if (payload != null) {
                    val httpStatus = method.value
                    val forceRefresh = isOIDC.value
                    callback.invoke(
                        RemoteRequest(
                            probeId,
                            payload,
                            probeUrl,
                            probeMethod,
                            httpStatus,
                            forceRefresh,
                        )
                    )
                }
                kotlin.Unit
            }
        }
    }
}
