/*
 * Runs control API routes in process for MCP and reduces each answer to a Result. call puts the
 * query on the path, serialises any body to UTF-8 JSON, passes both to
 * KLControllerServer.handleInProcessAPI with the Mcp origin, and parses the reply with asMap; 2xx
 * answers give data, others give error fields.
 */
package com.CalreZa.KLNEKit.Control.MCP

import com.CalreZa.KLNEKit.Controller.KLControlCallOrigin
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import java.net.URLEncoder
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser

object KLMCPRoute {
    data class Result(
        val status: Int,
        val data: Map<String, Any?>?,
        val errorCode: String?,
        val errorMessage: String?,
    )

    /**
     * HTML escaping is off, so characters such as < > & = go into request bodies unchanged.
     */
    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    fun call(
        method: String,
        path: String,
        query: Map<String, String> = emptyMap(),
        body: Any? = null,
    ): Result {
        val routePath = if (query.isNotEmpty()) {
            // Keys and values are form-encoded, e.g. query a to "x y" gives path?a=x+y.
            path + "?" + query.entries.joinToString("&") { (k, v) -> "${encode(k)}=${encode(v)}" }
        } else {
            path
        }
        val bodyBytes = if (body != null) gson.toJson(body).toByteArray(kotlin.text.Charsets.UTF_8) else ByteArray(0)
        /**
         * A thrown exception becomes a 500 Result with code internal_error instead of propagating.
         */
        val response = runCatching { KLControllerServer.handleInProcessAPI(method, routePath, bodyBytes, KLControlCallOrigin.Mcp) }.getOrElse { t ->
            return Result(500, null, "internal_error", t.message ?: "the control API did not answer")
        }
        val parsed = asMap(response.body)
        return if (response.statusCode in 200..299) {
            // A `{"ok": true, "data": {...}}` envelope is unwrapped to its data object.
            var data = parsed
            if (data?.get("ok") == true) {
                // If data is not an object, the whole envelope is kept.
                data = asMap(data["data"]) ?: data
            }
            Result(response.statusCode, data, null, null)
        } else {
            // The error code prefers a nested error object's code over a top-level one; a
            // non-string code gives null. With no message, a 404 reads "the route answered HTTP
            // 404".
            val errObj = parsed?.get("error") as? Map<*, *>
            Result(
                response.statusCode,
                parsed,
                ((errObj?.get("code") ?: parsed?.get("code")) as? String),
                ((errObj?.get("message") ?: parsed?.get("message") ?: parsed?.get("error")) as? String)
                    ?: "the route answered HTTP ${response.statusCode}",
            )
        }
    }

    /**
     * Null, other types, unparsable text or non-object JSON give null; map keys are stringified.
     */
    fun asMap(value: Any?): Map<String, Any?>? {
        if (value == null) return null
        if (value is Map<*, *>) {
            @Suppress("UNCHECKED_CAST")
            return value.entries.associate { it.key.toString() to it.value }
        }
        if (value is JsonObject) {
            @Suppress("UNCHECKED_CAST")
            return gson.fromJson(value, MutableMap::class.java) as? Map<String, Any?>
        }
        if (value is String) {
            @Suppress("UNCHECKED_CAST")
            return runCatching {
                val jsonElement = JsonParser.parseString(value)
                if (jsonElement is JsonObject) gson.fromJson(jsonElement, MutableMap::class.java) as? Map<String, Any?> else null
            }.getOrNull()
        }
        return null
    }

    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
}
