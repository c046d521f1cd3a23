/*
 * Small stateless helpers for a structured config draft's tailscale section. They read flags,
 * decide whether the section counts as configured, and return a copy of the draft with one entry
 * set or removed. Two unrelated helpers pack two floats into a Long and remember a one-way flag.
 */
package app.ui3

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.converter.StructuredConfigurationDraft
import java.net.URI
import java.util.ArrayList
import java.util.LinkedHashMap

/** Packs [v] into the high 32 bits and [h] into the low 32 bits of a Long. */
fun packFloats(v: Float, h: Float): Long {
    val vi = java.lang.Float.floatToRawIntBits(v).toLong()
    val hi = java.lang.Float.floatToRawIntBits(h).toLong()
    // The mask stops a negative h from sign-extending over the high half: -1f gives raw bits
    // 0xBF800000, which toLong widens to 0xFFFFFFFFBF800000; masking keeps 0x00000000BF800000.
    return (vi shl 32) or (hi and 4294967295L)
}

@Composable
fun rememberFlag(key: Any?): MutableState<Boolean> { val s = remember { mutableStateOf(false) }; LaunchedEffect(key) { s.value = true }; return s }

fun splitWords(text: String): ArrayList<String> {
    val items = ArrayList<String>()
    for (item in text.lines()) items.add(item)
    // The input is split on line breaks, not spaces, and blank lines are dropped: "a\n\nb c" gives
    // ["a", "b c"].
    return items.filterTo(ArrayList()) { it.isNotEmpty() }
}

fun isTruthy(key: String, draft: StructuredConfigurationDraft): Boolean {
    // A missing section or key yields null, which falls to false; "  YES " trims and lowercases to
    // "yes", which is true.
    return when (draft.tailscaleSection?.get(key)?.trim()?.lowercase()) { "1", "on", "yes", "true" -> true; else -> false }
}

fun StructuredConfigurationDraft.isTailscaleConfig(): Boolean {
    val section = tailscaleSection ?: return false
    val authKey = section["auth-key"] ?: ""
    if (authKey.isEmpty()) return false
    val controlServer = section["control-server"] ?: ""
    if (controlServer.isNotEmpty()) {
        val customServer = runCatching {
            URI(controlServer).host?.lowercase(java.util.Locale.ROOT)
        }.getOrNull()
        // A control server whose host is missing or not on the official domain counts as configured
        if (customServer == null || !customServer.endsWith("tailscale.com", ignoreCase = false)) {
            return true
        }
    }
    // With no control server, or one whose host ends in tailscale.com, only an auth key starting
    // with "tskey-" counts.
    return authKey.startsWith("tskey-", ignoreCase = false)
}

fun StructuredConfigurationDraft.withEntry(key: String, value: String?): StructuredConfigurationDraft {
    val cleaned = LinkedHashMap(tailscaleSection ?: emptyMap())
    val trimmed = (value ?: "").trim()
    if (trimmed.isEmpty()) cleaned.remove(key) else cleaned[key] = trimmed
    // The old map is copied, never mutated. A null or blank value removes the key, and a map left
    // empty is stored as null rather than as an empty map.
    return copy(tailscaleSection = cleaned.takeIf { it.isNotEmpty() })
}
