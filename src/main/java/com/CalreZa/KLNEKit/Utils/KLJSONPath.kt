/*
 * Parses "$"-rooted paths such as "$.a[0].b" into key and index segments, then walks nested maps
 * and lists to read or write one value. Both value and set call parseSegments first. A path
 * without a leading "$" gives no segments, so value returns the whole map and set does nothing.
 * set creates missing maps under keys but never grows lists.
 */
package com.CalreZa.KLNEKit.Utils

/**
 * Resolves dot / bracket JSON paths.
 */
object KLJSONPath {
    sealed class JSONPathSegment {
        data class Key(
            val key: String,
        ) : JSONPathSegment()

        data class Index(
            val index: Int,
        ) : JSONPathSegment()
    }

    /**
     * Parsing stops at an unclosed bracket, or at any character after a segment that is neither
     * "." nor "[", and returns the segments gathered so far; for example "$.a[2]x" yields
     * Key("a"), Index(2).
     */
    private fun parseSegments(path: String): List<JSONPathSegment> {
        if (!path.startsWith("$")) return emptyList()

        val segments = mutableListOf<JSONPathSegment>()
        var index = 1

        // Returns the position of the next "." or "[" at or after start, or the string length, so
        // a key between two adjacent dots is empty.
        fun findKeyEnd(string: String, start: Int): Int {
            var value = start
            while (value < string.length && string[value] != '.' && string[value] != '[') {
                value += 1
            }
            return value
        }

        while (index < path.length) {
            val character = path[index]
            when (character) {
                '.' -> {
                    index += 1
                    val end = findKeyEnd(path, index)
                    segments.add(JSONPathSegment.Key(path.substring(index, end)))
                    index = end
                }

                '[' -> {
                    index += 1
                    val end = path.indexOf(']', index)
                    if (end < 0) return segments
                    val bracket = path.substring(index, end)
                    // "*" is stored as index -1
                    if (bracket == "*") {
                        segments.add(JSONPathSegment.Index(-1))
                    } else {
                        // Bracket text that is not an integer, such as "[a]", is skipped and adds
                        // no segment.
                        bracket.toIntOrNull()?.let { segments.add(JSONPathSegment.Index(it)) }
                    }
                    index = end + 1
                }

                else -> return segments
            }
        }

        return segments
    }

    fun value(json: Map<String, Any?>, path: String): Any? {
        var current: Any? = json
        for (segment in parseSegments(path)) {
            // An Index of -1 (from "*") finds nothing here, because getOrNull returns null for
            // negative indices.
            current = when (segment) {
                is JSONPathSegment.Key -> (current as? Map<*, *>)?.get(segment.key)
                is JSONPathSegment.Index -> (current as? List<*>)?.getOrNull(segment.index)
            }
            // A missing key, an out-of-range index or a container of the wrong type ends the walk
            // with null.
            if (current == null) return null
        }
        return current
    }

    fun set(json: MutableMap<String, Any?>, path: String, value: Any?) {
        var current: Any? = json
        val segments = parseSegments(path)
        if (segments.isEmpty()) return

        // Every segment except the last is walked here, so the final one can be assigned instead
        // of read.
        for (i in 0 until segments.lastIndex) {
            val segment = segments[i]
            current = when (segment) {
                is JSONPathSegment.Key -> {
                    val map = current as? MutableMap<Any?, Any?> ?: return
                    // A missing key gets a new empty map inserted, and the walk continues into it;
                    // for example, set on {} with "$.a.b" yields {a={b=value}}.
                    map.getOrPut(segment.key) { mutableMapOf<Any?, Any?>() }
                }

                is JSONPathSegment.Index -> {
                    val list = current as? MutableList<Any?> ?: return
                    if (segment.index in list.indices) {
                        list[segment.index]
                    } else {
                        // An out-of-range index continues into a new map that is not stored in the
                        // list, so the final write never reaches json.
                        mutableMapOf<Any?, Any?>()
                    }
                }
            }
            // An existing null value under a key or index stops the write.
            if (current == null) return
        }

        when (val last = segments.last()) {
            is JSONPathSegment.Key -> {
                val map = current as? MutableMap<Any?, Any?> ?: return
                map[last.key] = value
            }

            is JSONPathSegment.Index -> {
                val list = current as? MutableList<Any?> ?: return
                // Out-of-range indices, including -1, are ignored rather than appended.
                if (last.index in list.indices) {
                    list[last.index] = value
                }
            }
        }
    }
}
