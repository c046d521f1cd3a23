/*
 * Parses selector text into a kind plus a normalised match value, then tests that selector against
 * a network identity. parse picks the kind from quoting or a prefix matched without regard to
 * case, and normalises the value. Invalid or unsupported selectors become kind Unknown, and
 * matches returns false for that kind. For SSID and BSSID, matches calls patternMatches, which
 * tries globMatches when wildcard characters are present; globMatches calls matchBracket for each
 * '[' class. Equality and hashing use only kind and text, so value and prefixed play no part.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Utils.KLUtils

import java.util.Locale

/**
 * The constructor is private, so instances come only from ofSSID or parse; value is null exactly
 * when kind is Unknown.
 */
class KLNetworkSelector private constructor(
    val kind: KLSSIDSelectorKind,
    val text: String,
    val value: String?,
    val prefixed: Boolean
) {
    fun matches(identity: KLNetworkIdentity?): Boolean {
        if (identity == null) {
            return false
        }
        return when (kind) {
            // SSID compares with case and BSSID without it, and both require identity.onWifi, so a
            // wired or cellular identity never matches either.
            KLSSIDSelectorKind.SSID -> identity.onWifi && patternMatches(value, identity.SSID, false)
            KLSSIDSelectorKind.BSSID -> identity.onWifi && patternMatches(value, identity.BSSID, true)
            // The Unknown guard stops a type selector from matching an identity whose kind is
            // Unknown.
            KLSSIDSelectorKind.InterfaceType -> identity.kind != KLNetworkIdentityKind.Unknown &&
                identity.kind == KLNetworkIdentityKind.forTypeName(value)
            KLSSIDSelectorKind.Router -> {
                val routerIP = identity.routerIP
                routerIP != null && routerIP.isNotEmpty() && identity.routerIP == value
            }
            KLSSIDSelectorKind.Unknown -> false
        }
    }

    override fun toString(): String {
        return text
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is KLNetworkSelector) {
            return false
        }
        // ofSSID("Home") and parse("Home") are equal even though the value and prefixed fields are
        // not compared; parse("SSID:Home") differs because its text keeps the prefix.
        return other.kind == kind && other.text == text
    }

    override fun hashCode(): Int {
        return text.hashCode() xor kind.ordinal
    }

    companion object {
        fun ofSSID(ssid: String): KLNetworkSelector {
            return KLNetworkSelector(KLSSIDSelectorKind.SSID, ssid, ssid, false)
        }

        fun parse(raw: String?): KLNetworkSelector? {
            // Only space characters are trimmed, not tabs or newlines.
            val text = raw.orEmpty().trim(' ')
            if (text.isEmpty()) {
                return null
            }

            // Quoted text is always a literal SSID, so "\"type:wifi\"" becomes the SSID type:wifi;
            // empty quotes give null.
            if (text.length >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
                val body = text.substring(1, text.length - 1)
                return if (body.isEmpty()) null else KLNetworkSelector(KLSSIDSelectorKind.SSID, body, body, false)
            }

            val lower = text.lowercase(Locale.ROOT)
            when {
                // The length check demands at least one character after the prefix. A bare "SSID:"
                // falls through to looksLikeKeyword and becomes Unknown, while "ssid:" becomes a
                // literal SSID.
                lower.startsWith("ssid:") && text.length > "SSID:".length -> {
                    // The value keeps its original case, and text keeps the prefix exactly as
                    // written.
                    val value = text.substring("SSID:".length)
                    return KLNetworkSelector(KLSSIDSelectorKind.SSID, text, value, true)
                }
                lower.startsWith("bssid:") && text.length > "BSSID:".length -> {
                    // The value is upper-cased and the text rebuilt with a canonical prefix, so
                    // "bssid:aa:bb" and "BSSID:AA:BB" are equal selectors.
                    val value = text.substring("BSSID:".length).uppercase(Locale.ROOT)
                    return KLNetworkSelector(KLSSIDSelectorKind.BSSID, "BSSID:$value", value, true)
                }
                lower.startsWith("type:") && text.length > "TYPE:".length -> {
                    val value = text.substring("TYPE:".length).uppercase(Locale.ROOT)
                    // An unrecognised type such as "type:lte" yields an Unknown selector that
                    // keeps the raw text.
                    if (KLNetworkIdentityKind.forTypeName(value) == KLNetworkIdentityKind.Unknown) {
                        return KLNetworkSelector(KLSSIDSelectorKind.Unknown, text, null, true)
                    }
                    return KLNetworkSelector(KLSSIDSelectorKind.InterfaceType, "TYPE:$value", value, true)
                }
                lower.startsWith("router:") && text.length > "ROUTER:".length -> {
                    val value = text.substring("ROUTER:".length).trim(' ')
                    if (!KLUtils.isIPv4(value) && !KLUtils.isIPv6(value)) {
                        return KLNetworkSelector(KLSSIDSelectorKind.Unknown, text, null, true)
                    }
                    return KLNetworkSelector(KLSSIDSelectorKind.Router, "ROUTER:$value", value, true)
                }
                lower == "default" || lower.startsWith("mccmnc:") -> {
                    return KLNetworkSelector(KLSSIDSelectorKind.Unknown, text, null, true)
                }
                // "HOME:x" becomes Unknown, while "Home:x" stays a literal SSID because its key
                // contains lower-case letters.
                looksLikeKeyword(text) -> {
                    return KLNetworkSelector(KLSSIDSelectorKind.Unknown, text, null, true)
                }
                else -> return KLNetworkSelector(KLSSIDSelectorKind.SSID, text, text, false)
            }
        }

        // An upper-case prefix of 2..8 letters before ':' is treated as an unsupported keyword.
        private fun looksLikeKeyword(text: String): Boolean {
            // No colon gives -1 and returns false; a colon at index 2 to 8 means a key of 2 to 8
            // characters.
            val index = text.indexOf(':')
            if (index < 2 || index > 8) {
                return false
            }
            val key = text.substring(0, index)
            return key.all { it in 'A'..'Z' }
        }

        internal fun patternMatches(pattern: String?, value: String?, ignoreCase: Boolean): Boolean {
            // A null or empty pattern or value never matches.
            if (pattern.isNullOrEmpty() || value.isNullOrEmpty()) {
                return false
            }
            if (pattern.indexOf('*') >= 0 || pattern.indexOf('?') >= 0 || pattern.indexOf('[') >= 0) {
                // The exact comparison still lets a name match itself when the glob rejects it:
                // pattern "[ab]" fails as a class against the value "[ab]", but equals succeeds.
                return globMatches(pattern, value, ignoreCase) || pattern.equals(value, ignoreCase = ignoreCase)
            }
            return pattern.equals(value, ignoreCase = ignoreCase)
        }

        // Glob matching with '*', '?' and '[...]' classes, backtracking to the last '*' on mismatch.
        internal fun globMatches(
            pattern: String,
            value: String,
            ignoreCase: Boolean
        ): Boolean {
            var patternIndex = 0
            var valueIndex = 0
            // starIndex is the position of the last '*' seen, and starMatchIndex is the value
            // position where that star's current attempt ends.
            var starIndex = -1
            var starMatchIndex = -1

            while (valueIndex < value.length) {
                if (patternIndex < pattern.length) {
                    val current = pattern[patternIndex]
                    if (current == '*') {
                        starIndex = patternIndex
                        starMatchIndex = valueIndex
                        patternIndex++
                        continue
                    }
                    if (current == '?') {
                        patternIndex++
                        valueIndex++
                        continue
                    }
                    if (current == '[') {
                        val matchResult = matchBracket(
                            pattern = pattern,
                            startIndex = patternIndex,
                            target = value[valueIndex],
                            ignoreCase = ignoreCase
                        )
                        // A closed class that does not match falls through to the star backtrack
                        // below.
                        if (matchResult != null) {
                            if (matchResult.first) {
                                patternIndex = matchResult.second
                                valueIndex++
                                continue
                            }
                        } else if (value[valueIndex] == '[') {
                            // An unterminated bracket matches a literal '['.
                            patternIndex++
                            valueIndex++
                            continue
                        }
                    } else if (current.equals(value[valueIndex], ignoreCase)) {
                        patternIndex++
                        valueIndex++
                        continue
                    }
                }
                // On a mismatch the last '*' absorbs one more character. For pattern "a*c" and
                // value "abc", 'c' fails on 'b', the star takes 'b', and 'c' then matches.
                if (starIndex < 0) {
                    return false
                }
                patternIndex = starIndex + 1
                starMatchIndex++
                valueIndex = starMatchIndex
            }

            // Once the value is used up, only trailing '*'s may remain, so "ab*" matches "ab".
            while (patternIndex < pattern.length && pattern[patternIndex] == '*') {
                patternIndex++
            }
            return patternIndex == pattern.length
        }

        // Returns whether the bracket class matches and the index after ']', or null if the class is unterminated.
        private fun matchBracket(
            pattern: String,
            startIndex: Int,
            target: Char,
            ignoreCase: Boolean
        ): Pair<Boolean, Int>? {
            var index = startIndex + 1
            // A '[' at the very end of the pattern counts as unterminated.
            if (index >= pattern.length) {
                return null
            }

            var negated = false
            // '!' or '^' right after '[' negates the class.
            if (pattern[index] == '!' || pattern[index] == '^') {
                negated = true
                index++
            }

            var matched = false
            var first = true
            while (index < pattern.length) {
                val current = pattern[index]
                // The first flag lets ']' right after the opening bracket or negation be a member,
                // as in "[]a]".
                if (current == ']' && !first) {
                    return matched.xor(negated) to (index + 1)
                }
                // A range needs a character after '-' other than ']', so in "[a-]" both 'a' and
                // '-' are literal members.
                if (index + 2 < pattern.length && pattern[index + 1] == '-' && pattern[index + 2] != ']') {
                    var lower = pattern[index]
                    var upper = pattern[index + 2]
                    // With ignoreCase the bounds and the target are all lower-cased, so "[A-Z]"
                    // matches 'q'.
                    val testTarget = if (ignoreCase) target.lowercaseChar() else target
                    if (ignoreCase) {
                        lower = lower.lowercaseChar()
                        upper = upper.lowercaseChar()
                    }
                    if (testTarget in lower..upper) {
                        matched = true
                    }
                    index += 3
                    first = false
                    continue
                }

                if (current.equals(target, ignoreCase)) {
                    matched = true
                }
                index++
                first = false
            }
            // Reaching the end with no closing ']' returns null, and globMatches then treats the
            // '[' as a literal.
            return null
        }
    }
}
