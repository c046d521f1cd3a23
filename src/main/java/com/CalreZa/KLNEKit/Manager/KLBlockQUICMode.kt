/*
 * Maps QUIC-blocking modes to lowercase config strings and parses loose spellings back into modes,
 * treating unrecognised text as Off.
 */
package com.CalreZa.KLNEKit.Manager

enum class KLBlockQUICMode {
    Off,
    On,
    Auto;

    val configValue: String
        get() = when (this) {
            Off -> "off"
            On -> "on"
            Auto -> "auto"
        }

    companion object {
        fun from(value: String): KLBlockQUICMode {
            // Matching is case-insensitive: "TRUE" gives On, "Per-Policy" gives Auto, and "" or
            // "no" give Off.
            val spelling = value.lowercase()
            return when (spelling) {
                "all-proxy", "per-policy", "auto" -> Auto
                "1", "on", "all", "yes", "true" -> On
                else -> Off
            }
        }

        /**
         * Null or empty input never matches any mode, not even Off, although from("") returns Off.
         */
        fun spellingMatches(value: String?, mode: KLBlockQUICMode): Boolean =
            !value.isNullOrEmpty() && from(value) == mode
    }
}
