/*
 * Gson extension helpers that read a JSON primitive as an integer or a string, returning null for
 * missing, JSON null, object or array values.
 */
package app.update

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive

object ContentValueHelper {
    /**
     * Accepts exactly 64 lowercase hex digits; uppercase input does not match.
     */
    val sha256Pattern = Regex("^[0-9a-f]{64}$")

    fun JsonElement?.getIntegerOrNull(): Int? {
        if (this == null || this is JsonNull || this !is JsonPrimitive) return null
        val element = this

        var value =
            runCatching {
                element.asInt
            }.getOrNull()
        // Fallback for padded text: " 42 " fails asInt, then trims to 42.
        if (value == null) {
            value =
                runCatching {
                    element.asString.trim().toInt()
                }.getOrNull()
        }

        return value
    }

    fun JsonElement?.getStringOrNull(): String? {
        if (this == null || this is JsonNull || this !is JsonPrimitive) return null
        val element = this

        // Any primitive becomes text, so true yields "true".
        return element.asString
    }
}
