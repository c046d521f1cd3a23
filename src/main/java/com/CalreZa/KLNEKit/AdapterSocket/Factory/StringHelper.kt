/*
 * Holds small string helpers. Some compare lowercased text, and others cut suffixes, parse
 * integers or join pieces in a fixed order. Several take parameters they ignore. The StringBuilder
 * overloads either return a new builder or append into the caller's builder or list.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Configurations.plusAssign
import java.util.ArrayList
import java.util.Locale

object StringHelper {

    /**
     * `original` is ignored and only `s` is lowercased. With a Turkish locale, "I" becomes dotless
     * "ı", so the result depends on `locale`, and an uppercase `target` never matches.
     */
    @JvmStatic
    fun equalsLowerCase(s: String, locale: Locale, @Suppress("UNUSED_PARAMETER") original: String, target: String): Boolean {
        return s.lowercase(locale) == target
    }

    /**
     * Membership uses the set's own equality, so the set must hold lowercased strings to match.
     */
    @JvmStatic
    fun containsLowerCase(s: String, locale: Locale, @Suppress("UNUSED_PARAMETER") original: String, set: Set<*>): Boolean {
        return s.lowercase(locale) in set
    }

    /**
     * Cuts from `idx + offset` and trims. For "name: x" with idx 4 and offset 1 it yields "x". An
     * index past the length throws StringIndexOutOfBoundsException.
     */
    @JvmStatic
    fun substringTrimmed(idx: Int, offset: Int, source: String, @Suppress("UNUSED_PARAMETER") original: String): String {
        return source.substring(idx + offset).trim()
    }

    @JvmStatic
    fun concatFive(a: String, b: String, c: String, d: String, e: String): StringBuilder {
        return StringBuilder(a).append(b).append(c).append(d).append(e)
    }

    /**
     * Rotates the current thread's id left by `bits`; an id of 1 rotated by 3 gives 8.
     */
    @JvmStatic
    fun rotatedThreadId(bits: Int): Long {
        return java.lang.Long.rotateLeft(Thread.currentThread().id, bits)
    }

    /**
     * " 42 " gives 42, while "4.2" and values beyond Int range such as "3000000000" give null.
     */
    @JvmStatic
    fun parseTrimmedInt(raw: String): Int? {
        return raw.trim().toIntOrNull()
    }

    @JvmStatic
    fun substringFrom(index: Int, offset: Int, source: String, @Suppress("UNUSED_PARAMETER") original: String): String {
        return source.substring(index + offset)
    }

    /**
     * Only `start`, `offset` and `source` are used; the two string parameters are ignored.
     */
    @JvmStatic
    fun substringAfterOffset(start: Int, @Suppress("UNUSED_PARAMETER") begin: String, offset: Int, @Suppress("UNUSED_PARAMETER") dummy: String, source: String): String {
        return source.substring(start + offset)
    }

    /**
     * The number goes last: ("a", "b", 7) gives "ab7".
     */
    @JvmStatic
    fun concatWithInt(number: Int, prefix: String, suffix: String): String {
        return "$prefix$suffix$number"
    }

    /**
     * Mutates `sb`, appending the suffix before the number despite the parameter order, and
     * returns the whole buffer as a string.
     */
    @JvmStatic
    fun appendIntAndString(number: Int, suffix: String, sb: StringBuilder): String {
        return sb.append(suffix).append(number).toString()
    }

    /**
     * The timestamp comes before the suffix, the reverse of `appendIntAndString`.
     */
    @JvmStatic
    fun appendLongAndString(timestamp: Long, suffix: String, sb: StringBuilder): String {
        return sb.append(timestamp).append(suffix).toString()
    }

    /**
     * Replaces every occurrence of the character, then trims the result.
     */
    @JvmStatic
    fun replaceAndTrim(source: String, oldChar: Char, newText: String): String {
        return source.replace(oldChar.toString(), newText).trim()
    }

    @JvmStatic
    fun concatIntAndStrings(prefix: String, number: Int, mid: String, suffix: String): String {
        return StringBuilder(prefix).append(number).append(mid).append(suffix).toString()
    }

    @JvmStatic
    fun concatIntAndFourStrings(a: String, number: Int, b: String, c: String, d: String): String {
        return StringBuilder(a).append(number).append(b).append(c).append(d).toString()
    }

    /**
     * Appends the exception's `toString`, which includes its class name and message.
     */
    @JvmStatic
    fun concatException(prefix: String, exception: Exception): String {
        return StringBuilder(prefix).append(exception).toString()
    }

    @JvmStatic
    fun requireAndTrim(@Suppress("UNUSED_PARAMETER") a: String, @Suppress("UNUSED_PARAMETER") b: String, c: String): String {
        return c.trim()
    }

    @JvmStatic
    fun concatWithIntSuffix(prefix: String, token: String, value: String, number: Int): String {
        return StringBuilder(prefix).append(token).append(value).append(number).toString()
    }

    @JvmStatic
    fun concatWithIntThenString(prefix: String, token: String, value: String, number: Int, suffix: String): String {
        return StringBuilder(prefix).append(token).append(value).append(number).append(suffix).toString()
    }

    /**
     * `protocol` leads and `timestamp` follows it, whatever the parameter order.
     */
    @JvmStatic
    fun buildLongChain(timestamp: Long, protocol: String, delimiter: String, target: String): StringBuilder {
        return StringBuilder(protocol).append(timestamp).append(delimiter).append(target)
    }

    /**
     * `number` is appended last: ("x", 5, "-", "y", "#") gives "x-y#5".
     */
    @JvmStatic
    fun buildChainIntLast(prefix: String, number: Int, separator: String, value: String, tag: String): StringBuilder {
        return StringBuilder().append(prefix).append(separator).append(value).append(tag).append(number)
    }

    @JvmStatic
    fun buildFiveStrings(a: String, b: String, c: String, d: String, e: String): StringBuilder {
        return StringBuilder().append(a).append(b).append(c).append(d).append(e)
    }

    /**
     * Builds a single-entry read-only map that allows a null value.
     */
    @JvmStatic
    fun mapOfBoolean(key: String, value: Boolean?): Map<String, Boolean?> {
        return mapOf(key to value)
    }

    @JvmStatic
    fun mapOfString(key: String, value: String): Map<String, String> {
        return mapOf(key to value)
    }

    /**
     * Appends into the caller's builder and returns nothing.
     */
    @JvmStatic
    fun appendIntAndThree(number: Int, a: String, b: String, c: String, sb: StringBuilder) {
        sb.append(number).append(a).append(b).append(c)
    }

    /**
     * Joins the three parts first and hands the result to the `plusAssign` extension on the
     * Appendable.
     */
    @JvmStatic
    fun appendConcatenated(prefix: String, extra: String, suffix: String, sb: Appendable) {
        sb.plusAssign(StringBuilder(prefix).append(extra).append(suffix).toString())
    }

    /**
     * Appends the boolean as "true" or "false" between `extra` and `suffix`.
     */
    @JvmStatic
    fun appendWithBoolean(prefix: String, extra: String, suffix: String, sb: StringBuilder, isActive: Boolean) {
        sb.append(prefix).append(extra).append(isActive).append(suffix)
    }

    @JvmStatic
    fun addConcatenated(prefix: String, suffix: String, list: ArrayList<String>) {
        list.add(StringBuilder(prefix).append(suffix).toString())
    }

    /**
     * Gives the same text as `addConcatenated` but accepts any MutableList.
     */
    @JvmStatic
    fun addConcatenatedToList(prefix: String, suffix: String, list: MutableList<String>) {
        list.add(prefix + suffix)
    }

    @JvmStatic
    fun appendWithBooleanTo(prefix: String, isActive: Boolean, suffix: String, sb: Appendable) {
        sb.plusAssign(StringBuilder(prefix).append(isActive).append(suffix).toString())
    }

    /**
     * Trims before adding, so "  a " is stored as "a".
     */
    @JvmStatic
    fun addTrimmed(list: ArrayList<String>, value: String) {
        list.add(value.trim())
    }

}
