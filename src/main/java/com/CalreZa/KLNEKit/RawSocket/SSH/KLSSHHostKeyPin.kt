package com.CalreZa.KLNEKit.RawSocket.SSH

import java.util.Base64

/**
 * Reads the server-fingerprint entries of an SSH policy: "SHA256:<base64>", "SHA1:<base64>",
 * "MD5:<hex pairs>" or bare MD5 hex pairs, the forms the host key verifier checks.
 */
object KLSSHHostKeyPin {

    /** digest is the entry in the verifier's spelling, or null with the reason it cannot pin. */
    class Pinned(val digest: String?, val reason: String)

    /** The entry without quotes and blanks, with its algorithm prefix in upper case. */
    fun normalizedEntry(entry: String): String {
        val text = entry.trim().trim('"', '\'').replace(" ", "")
        val colon = text.indexOf(':')
        if (colon <= 0) return text
        val prefix = text.substring(0, colon).uppercase()
        return if (prefix == "SHA256" || prefix == "SHA1" || prefix == "MD5") prefix + text.substring(colon) else text
    }

    fun pinnedDigest(entry: String): Pinned {
        val shape = normalizedEntry(entry)
        val colon = shape.indexOf(':')
        val prefix = if (colon > 0) shape.substring(0, colon) else ""
        return when (prefix) {
            "SHA256", "SHA1" -> {
                val body = shape.substring(colon + 1).trimEnd('=')
                val size = runCatching { Base64.getDecoder().decode(padded(body)).size }.getOrNull()
                when {
                    size == null -> Pinned(null, "the $prefix digest is not base64")
                    size != (if (prefix == "SHA256") 32 else 20) -> Pinned(null, "the $prefix digest has the wrong length")
                    else -> Pinned("$prefix:$body", "")
                }
            }
            "MD5" -> md5(shape.substring(colon + 1))
            else -> if (shape.contains(':') && !shape.contains("::")) md5(shape) else
                Pinned(null, "not a SHA256:, SHA1: or MD5 fingerprint")
        }
    }

    private fun md5(hex: String): Pinned {
        val pairs = hex.lowercase().split(':')
        if (pairs.size != 16 || pairs.any { it.length != 2 || !it.all { c -> c in '0'..'9' || c in 'a'..'f' } }) {
            return Pinned(null, "the MD5 fingerprint is not 16 hex pairs")
        }
        return Pinned(pairs.joinToString(":"), "")
    }

    private fun padded(body: String): String = body + "=".repeat((4 - body.length % 4) % 4)
}
