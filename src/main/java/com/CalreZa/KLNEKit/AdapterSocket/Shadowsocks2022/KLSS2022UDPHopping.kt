package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

/**
 * Port hopping for Shadowsocks 2022 over UDP: a pool of ports made of
 * [basePort] and the ranges in [extraPorts].
 */
class KLSS2022UDPHopping private constructor(
    /** The UDP port in the config: the pool's base port. */
    val basePort: Int,
    /** The other ports of the pool, disjoint from [basePort], merged ascending. */
    val extraPorts: List<IntRange>,
    /** Seconds; positive and not above [maximumInterval]. */
    val minimumInterval: Double,
    /** Seconds; finite. */
    val maximumInterval: Double,
    /** Seconds, 0 … [MAXIMUM_GRACE]. */
    val grace: Double
) {
    /** Ports in the pool, [basePort] included. */
    val count: Int = countOf(this.extraPorts) + 1

    // Pool index of the first port of each range in extraPorts; index 0 is basePort.
    private val runIndex: IntArray = IntArray(this.extraPorts.size).apply {
        var at = 1
        this@KLSS2022UDPHopping.extraPorts.forEachIndexed { i, r ->
            this[i] = at
            // Adds the width of the range: 9000..9002 adds 3.
            at += r.last - r.first + 1
        }
    }

    fun contains(port: Int): Boolean {
        if (port == basePort) return true
        // Binary search over the ascending, disjoint ranges.
        var lo = 0
        var hi = this.extraPorts.size - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val r = this.extraPorts[mid]
            if (port < r.first) {
                hi = mid - 1
            } else if (port <= r.last) {
                return true
            } else {
                lo = mid + 1
            }
        }
        return false
    }

    fun portAt(index: Int): Int {
        if (index == 0) return basePort
        // Indices outside the pool, negatives included, give 0, which is never a pool port since
        // create keeps every port in 1-65535.
        if (index !in 0 until this.count) return 0
        // The last range whose first pool index is not above index.
        var lo = 0
        var hi = this.extraPorts.size - 1
        // Rounding mid up lets lo = mid always move forward; rounded down, lo = hi - 1 could loop
        // forever. Example: extraPorts [9000..9002, 9010..9011] give runIndex [1, 4], so index 5
        // falls in the second range: 9010 + (5 - 4) = 9011.
        while (lo < hi) {
            val mid = (lo + hi + 1) / 2
            if (this.runIndex[mid] <= index) lo = mid else hi = mid - 1
        }
        return this.extraPorts[lo].first + (index - this.runIndex[lo])
    }

    companion object {
        const val MAXIMUM_GRACE: Double = 60.0

        const val DEFAULT_MINIMUM_INTERVAL: Double = 15.0
        const val DEFAULT_MAXIMUM_INTERVAL: Double = 45.0
        const val DEFAULT_GRACE: Double = 5.0

        /** Parse the port spec of the config: `"8888"`, `"8888-8890"`, `"8888;8889;8890-8900"`. */
        fun portsFromString(s: String, onError: ((String) -> Unit)? = null): List<IntRange>? {
            val result = mutableListOf<IntRange>()
            for (part in s.split(";")) {
                val trimmed = part.trim()
                // Empty parts, as in "8888;;8890", are skipped rather than rejected.
                if (trimmed.isEmpty()) continue
                val ends = trimmed.split("-")
                val valid = ends.size == 1 || ends.size == 2
                val first = if (valid && isDigits(ends.first())) ends.first().toInt() else 0
                val last = if (valid && isDigits(ends.last())) ends.last().toInt() else 0
                // isDigits caps each end at five digits, so toInt cannot overflow. An end that
                // fails becomes 0 and then fails the bounds, as in "8888-" or "-5".
                if (!valid || first < 1 || last > 65535 || first > last) {
                    onError?.invoke("udp-hop-ports: '${trimmed}' is not a port or a range of ports")
                    return null
                }
                result.add(first..last)
            }
            if (result.isEmpty()) {
                onError?.invoke("udp-hop-ports lists no port")
                return null
            }
            return merge(result)
        }

        /** The port spec in exactly the form [portsFromString] reads. */
        fun stringFromPorts(ports: List<IntRange>): String =
            merge(ports).joinToString(";") { if (it.first == it.last) it.first.toString() else "${it.first}-${it.last}" }

        /**
         * Parse the interval of the config: `"30"` (fixed), `"15-45"` (a
         * minimum and a maximum). Null on anything else.
         */
        fun parseInterval(s: String): Pair<Double, Double>? {
            var dash = -1
            var i = 1 // a leading '-' could not divide two numbers
            while (i < s.length && dash < 0) {
                // An exponent sign is not the divider: "1e-3-2e-3" divides at the second dash.
                if (s[i] == '-' && s[i - 1] != 'e' && s[i - 1] != 'E') {
                    dash = i
                }
                i++
            }
            if (dash < 0) {
                // A single value gives an equal minimum and maximum. Neither bound is checked
                // here; create checks them.
                return parseIntervalSeconds(s)?.let { it to it }
            }
            val low = parseIntervalSeconds(s.substring(0, dash)) ?: return null
            val high = parseIntervalSeconds(s.substring(dash + 1)) ?: return null
            return low to high
        }

        private fun parseIntervalSeconds(s: String): Double? {
            val clean = s.trim()
            if (clean.isEmpty()) return null
            return clean.toDoubleOrNull()
        }

        private fun isDigits(s: String): Boolean =
            s.isNotEmpty() && s.length <= 5 && s.all { it in '0'..'9' }

        /** A validated pool, or null when [onError] is told why. */
        fun create(
            port: Int,
            extraPorts: List<IntRange>,
            minimumInterval: Double,
            maximumInterval: Double,
            grace: Double,
            onError: ((String) -> Unit)? = null
        ): KLSS2022UDPHopping? {
            val ranges = merge(extraPorts.filter { it.isEmpty().not() })
            val rejection: String = when {
                port !in 1..65535 -> "the UDP port is outside 1-65535"
                // The ranges are merged ascending, so the first and last ends bound every port.
                ranges.isNotEmpty() && (ranges.first().first < 1 || ranges.last().last > 65535) ->
                    "a udp-hop-ports port is outside 1-65535"
                else -> {
                    // Removing the base port keeps extraPorts disjoint from it, so count never
                    // holds it twice. Port 8890 with 8888..8892 gives 8888..8889 and 8891..8892,
                    // and count 5.
                    val pool = without(ranges, port)
                    when {
                        pool.isEmpty() ->
                            "udp-hop-ports needs a port besides the UDP port: a pool of one does not hop"
                        // Written as negations so that NaN, which fails every comparison, is
                        // rejected.
                        !(minimumInterval > 0 && minimumInterval <= maximumInterval && maximumInterval.isFinite()) ->
                            "udp-hop-interval must be positive, its minimum not above its maximum"
                        !(grace >= 0 && grace <= MAXIMUM_GRACE) -> "udp-hop-grace must be 0-60 seconds"
                        else -> return KLSS2022UDPHopping(
                            basePort = port,
                            extraPorts = pool,
                            minimumInterval = minimumInterval,
                            maximumInterval = maximumInterval,
                            grace = grace
                        )
                    }
                }
            }
            onError?.invoke(rejection)
            return null
        }

        /** Ascending, disjoint, merging ranges that touch. */
        fun merge(ranges: List<IntRange>): List<IntRange> {
            val sorted = ranges.filter { it.isEmpty().not() }.sortedBy { it.first }
            val result = mutableListOf<IntRange>()
            for (r in sorted) {
                val last = result.lastOrNull()
                // The Long sum keeps last.last + 1 from overflowing at Int.MAX_VALUE. Touching
                // ranges such as 8888..8889 and 8890..8900 join into 8888..8900.
                if (last == null || r.first > last.last + 1L) {
                    result.add(r)
                } else if (r.last > last.last) {
                    result[result.lastIndex] = last.first..r.last
                }
            }
            return result
        }

        fun countOf(ranges: List<IntRange>): Int =
            ranges.sumOf { it.last - it.first + 1 }

        private fun without(ranges: List<IntRange>, port: Int): List<IntRange> =
            ranges.flatMap { r ->
                if (port in r) {
                    // A port at a range end leaves only one side; a one-port range equal to it
                    // leaves nothing.
                    listOfNotNull(
                        (r.first until port).takeIf { it.isEmpty().not() },
                        ((port + 1)..r.last).takeIf { it.isEmpty().not() }
                    )
                } else {
                    listOf(r)
                }
            }
    }
}
