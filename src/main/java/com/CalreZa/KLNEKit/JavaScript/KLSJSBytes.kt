/*
 * Carries byte arrays across the JSON boundary as a one-key object whose only field, MARKER, holds
 * the base64 text. It also recognises that exact shape coming back.
 */
package com.CalreZa.KLNEKit.JavaScript

import java.util.Base64

object KLSJSBytes {
    const val MARKER = "__klneBytes"

    fun wireJSON(data: ByteArray?): String {
        // Null data encodes as the JSON literal null, not as a marker object.
        val encoded = data?.let { Base64.getEncoder().encodeToString(it) } ?: return "null"
        return "{\"$MARKER\":\"$encoded\"}"
    }

    fun wireValue(data: ByteArray): Map<String, String> =
        mapOf(MARKER to Base64.getEncoder().encodeToString(data))

    /**
     * Returns bytes only for a one-entry map with a String under MARKER that decodes as base64;
     * otherwise it returns null and the caller keeps the map.
     */
    fun bytesFromWire(value: Any?): ByteArray? {
        val map = value as? Map<*, *> ?: return null
        if (map.size != 1) return null
        val encoded = map[MARKER] as? String ?: return null
        return runCatching { Base64.getDecoder().decode(encoded) }.getOrNull()
    }
}
