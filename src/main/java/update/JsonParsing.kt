/*
 * Reads optional values from Gson elements, giving null for missing, JSON null or non-primitive
 * input rather than throwing.
 */
package update

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive

object JsonParsing {
    /**
     * Accepts only 64 lowercase hex characters.
     */
    val sha256Regex = Regex("^[0-9a-f]{64}$")

    // Reads a primitive as an Int, falling back to parsing its trimmed text.
    fun intOrNull(element: JsonElement?): Int? {
        if (element != null && element !is JsonNull && element is JsonPrimitive) {
            // For " 42 ", asInt throws, and the trimmed fallback yields 42.
            return runCatching { element.asInt }.getOrNull()
                ?: runCatching { element.asString.trim().toInt() }.getOrNull()
        }
        return null
    }

    fun stringOrNull(element: JsonElement?): String? {
        if (element != null && element !is JsonNull && element is JsonPrimitive) {
            return element.asString
        }
        return null
    }
}
