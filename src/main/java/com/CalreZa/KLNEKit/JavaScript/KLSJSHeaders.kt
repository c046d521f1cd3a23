package com.CalreZa.KLNEKit.JavaScript

/** Shapes the result a script hands to `$done` before the engine applies it. */
object KLSJSHeaders {

    /** Drops fields whose value has a type the engine cannot apply. */
    fun resultWithoutBrokenFields(result: Map<String, Any?>): Map<String, Any?> = result.filter { (key, value) ->
        when (key) {
            "headers" -> value is Map<*, *>
            "url", "method" -> value is String
            "status" -> value is Number || value is String
            "body" -> value == null || value is String || KLSJSBytes.bytesFromWire(value) != null
            else -> true
        }
    }

    /**
     * Header names take the spelling the message already had, so `content-type` replaces
     * `Content-Type` instead of sending both; null values drop the header. A numeric-text status
     * becomes a number where the result may carry one.
     */
    fun canonicalResult(
        result: Map<String, Any?>,
        originalHeaders: Map<String, String>?,
        supportStatus: Boolean,
    ): Map<String, Any?> {
        val canonical = LinkedHashMap(result)
        (result["headers"] as? Map<*, *>)?.let { headers ->
            val spelling = originalHeaders.orEmpty().keys.associateBy { it.lowercase() }
            canonical["headers"] = headers.entries.filter { it.value != null }.associate { (name, value) ->
                val key = name.toString()
                (spelling[key.lowercase()] ?: key) to value.toString()
            }
        }
        if (supportStatus) {
            (result["status"] as? String)?.trim()?.split(' ')?.firstOrNull { it.toIntOrNull() != null }
                ?.let { canonical["status"] = it.toInt() }
        }
        return canonical
    }
}
