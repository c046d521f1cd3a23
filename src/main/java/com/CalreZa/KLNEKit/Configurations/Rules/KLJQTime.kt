package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import net.thisptr.jackson.jq.exception.JsonQueryException

internal object KLJQTime {

    // region 内部标识
    class Broken (
        var year       : Int = 1900, // [0-]
        var month      : Int = 0,    // [0-11]
        var day        : Int = 0,    // [1-31]
        var hour       : Int = 0,    // [0-23]
        var minute     : Int = 0,    // [0-59]
        var second     : Int = 0,    // [0-59]
        var weekday    : Int = 0,    // [0-6]
        var yearDay    : Int = 0    // [0-365]
    ) {
        // 计算秒数
        fun epochSecond(): Long {
            // 计算偏移的年份和月份
            val totalMonths = year * 12L + month
            // Month may lie outside 0-11 and is carried into the year; for example, year 2024 with
            // month 13 gives 24301 months, which is year 2025, month 2 (February, 1-based).
            val years       = Math.floorDiv(totalMonths, 12L).toInt()
            // floorMod keeps this 1-based month in 1-12 even for negative months, so year 2024
            // with month -1 becomes December 2023.
            val months      = Math.floorMod(totalMonths, 12L).toInt() + 1

            // 计算纪元日
            val days  = LocalDate.of(years, months, 1).toEpochDay() + day - 1
            // Day, hour, minute and second are added linearly, so overflowing values carry over:
            // day 0 is the last day of the previous month, and hour 25 adds one day. The fields
            // are read as UTC.
            val value = days * 86400L + hour * 3600L + minute * 60L + second

            // 返回计算后值
            return value
        }

        // 转节点
        fun toNode(
            floatSecond: Double = second.toDouble()
        ): JsonNode {
            // 创建数组
            val result = ArrayNode(JsonNodeFactory.instance)

            // 添加信息
            result.add(year)
            result.add(month)
            result.add(day)
            result.add(hour)
            result.add(minute)
            result.add(KLJQValue.number(floatSecond))
            result.add(weekday)
            result.add(yearDay)

            // 返回数组
            return result
        }
    }

    class Reader(private val text: String) {
        val time = Broken()
        /**
         * century and afternoon stay null until %C or %p is read.
         */
        private var century: Int? = null
        private var afternoon: Boolean? = null
        private var position = 0

        fun read(format: String): Boolean {
            val result = readAll(format)
            return when {
                !result -> false
                afternoon == null -> true
                // An hour above 12, such as one read by %H, cannot be combined with %p.
                time.hour > 12 -> false
                else -> {
                    // The 12-hour adjustment runs after the whole format is read, so %p may come
                    // before or after %I. 12 AM becomes 0, 12 PM stays 12, and 3 PM becomes 15.
                    time.hour = time.hour % 12 + if (afternoon == true) 12 else 0
                    true
                }
            }
        }

        private fun readAll(format: String): Boolean {
            // This local index walks the format, while this.position walks the text. Composite
            // fields call readAll recursively with their own format index but share the text
            // position.
            var position = 0
            while (position < format.length) {
                val current = format[position++]
                when {
                    current.isWhitespace() -> skipSpaces()
                    current != '%'       -> {
                        // No match, return early
                        if (atEnd || text[this.position] != current) return false
                        this.position++
                    }
                    // A lone '%' at the end of the format fails through the else branch.
                    position < format.length -> {
                        var field = format[position++]
                        // Skip '%E*' or '%O*' modifier
                        while (field == 'E' || field == 'O') {
                            // A trailing %E or %O leaves field as 'E' or 'O', which readField
                            // rejects as unknown.
                            if (position >= format.length) break
                            field = format[position++]
                        }
                        if (!readField(field)) return false
                    }
                    else -> return false
                }
            }
            return true
        }

        /**
         * peek is valid only when atEnd is false.
         */
        fun peek(): Char = text[position]
        val atEnd get() = position >= text.length
        val rest: String get() = text.substring(position)
        private fun skipSpaces() {
            while (!atEnd && text[position].isWhitespace()) position++
        }

        private fun readField(field: Char): Boolean {
            when (field) {
                // '%' literal
                '%' -> {
                    if (atEnd || text[position] != '%') return false
                    position++
                }
                // %n,%t    - whitespace
                'n', 't' -> skipSpaces()
                // %C       - century number           (00-99)
                'C' -> {
                    val value = digits(2, 0..99) ?: return false
                    century = value
                    // The last two digits of the year are kept so that %C and %y combine in either
                    // order. If %y already set 2023, then %C 19 gives 1923.
                    time.year = time.year % 100 + value * 100
                }
                // %d,%e    - day of the month         (01-31)
                'd',                 'e' -> {
                    // Leading spaces are skipped so that a space-padded day from %e can be read
                    // back.
                    skipSpaces()
                    val value = digits(2, 1..31) ?: return false
                    time.day = value
                }
                // %D,%x    - date                     (mm/dd/yy)
                'D', 'x'             -> return readAll("%m/%d/%y")
                // %F       - date                     (yyyy-mm-dd)
                'F'                  -> return readAll("%Y-%m-%d")
                // %s       - epoch time               (seconds since calendar epoch)
                's'                  -> return epoch()
                // %G       - ISO year (0000-9999)
                'G'                  -> return digits(4, 0..9999) != null
                // %g       - ISO year of the century  (00-99)
                'g'                  -> return digits(2, 0..99) != null
                // %H,%k    - hour of the day          (00-23)
                'H', 'k'             -> {
                    skipSpaces()
                    val hour = digits(2, 0..23) ?: return false
                    time.hour = hour
                }
                // %I,%l    - hour of the day          (01-12)
                'I', 'l'             -> {
                    skipSpaces()
                    val hour = digits(2, 1..12) ?: return false
                    time.hour = hour
                }
                // %j       - day of the year          (001-366)
                'j'                  -> {
                    val value = digits(3, 1..366) ?: return false
                    // strptime recomputes yearDay from the month and day, so this value does not
                    // reach its result.
                    time.yearDay = value - 1
                }
                // %M       - minute of the hour       (00-59)
                'M'                  -> {
                    val minute = digits(2, 0..59) ?: return false
                    time.minute = minute
                }
                // %m       - month of the year        (01-12)
                'm'                  -> {
                    val month = digits(2, 1..12) ?: return false
                    time.month = month - 1
                }
                // %p       - 12-hour clock meridian
                'p'                  -> {
                    // Consume "am" or "pm"
                    val am = text.regionMatches(position, "AM", 0, 2, true)
                    // regionMatches returns false instead of throwing when fewer than 2 characters
                    // remain, and it ignores case.
                    if (!am && !text.regionMatches(position, "PM", 0, 2, true)) {
                        return false
                    }
                    position += 2
                    afternoon = !am
                }
                // (%r      - time                     (%I:%M:%S %p)
                'r'                  -> return readAll("%I:%M:%S %p")
                // (%R      - time                     (%H:%M)
                'R'                  -> return readAll("%H:%M")
                // %S       - second of the minute     (00-60)
                'S'                  -> {
                    // 60 allows a leap second. epochSecond then carries it into the next minute.
                    val second = digits(2, 0..60) ?: return false
                    time.second = second
                }
                // (%T,%X   - time                     (%H:%M:%S)
                'T', 'X'             -> return readAll("%H:%M:%S")
                // %U       - weeknumber               (00-53, Sunday as first day of week)
                // %W       - weeknumber               (00-53, Monday as first day of week)
                'U', 'W'             -> return digits(2, 0..53) != null
                // %V       - week of the year         (ISO, 01-53)
                'V'                  -> return digits(2, 1..53) != null
                // %u       - weekday                  (ISO, 1-7)
                'u'                  -> return digits(1, 1..7) != null
                // %w       - weekday                  (0-6, Sunday is first day of week)
                'w'                  -> return digits(1, 0..6) != null
                // %Y       - year of the era          (yyyy)
                'Y'                  -> {
                    val year = digits(4, 0..9999) ?: return false
                    time.year = year
                }
                // %y       - year of the century      (00-99; 69=1969, 68=2068)
                'y'                  -> {
                    val value = digits(2, 0..99) ?: return false
                    // A century read earlier by %C takes precedence. Without one, 00-68 map to
                    // 2000-2068 and 69-99 map to 1969-1999.
                    time.year = if (century != null) {
                        century!! * 100 + value
                    } else if (value < 69) {
                        value + 2000
                    } else {
                        value + 1900
                    }
                }
                // %z       - utc offset to zulu       (+-hhmm, -hh:mm)
                'z'                  -> return zoneOffset()
                // %Z       - timezone name            (upper case letters)
                'Z'                  -> {
                    val start = position
                    // At least one upper-case ASCII letter is required.
                    while (!atEnd && text[position].code in 0x41..0x5A) {
                        position++
                    }
                    return position > start
                }
                // (%c      - full date and time       (%a %b %e %H:%M:%S %Y)
                'c'                  -> return readAll("%a %b %e %H:%M:%S %Y")
                // %A,%a    - weekday name             (Sunday-Saturday)
                'A', 'a'             -> return name(DAYS) != null
                // %B,%b,%h - month name               (January-December)
                'B', 'b', 'h'        -> {
                    val month = name(MONTHS) ?: return false
                    time.month = month
                }
                // Unknown field
                else                 -> return false
            }
            // Field read OK
            return true
        }

        /** Read digits as number within given range,
         * returns null on failure.
         * @param maxlen maximum amount of digits to read */
        private fun digits(maxlen: Int, rangeOf: IntRange): Int? {
            val start = position
            // At most maxlen digits are read, so fewer digits are accepted ("5" for %d). With
            // digits(2), "123" reads 12 and leaves "3". A sign is never read.
            while (!atEnd && position - start < maxlen) {
                val current = text[position]
                if (current !in '0'..'9') break
                position++
            }
            if (position == start) return null
            // Check if value is inside range.
            val value = text.substring(start, position).toInt()
            if (value !in rangeOf) return null
            return value
        }

        /** Read a name list (monday, tuesday, etc), full or abbreviated to 3 letters,
         * returns null on failure.
         * @param names names to match, case-insensitive
         * @return index of the matched name */
        private fun name(names: List<String>): Int? {
            // Full names are tried before any 3-letter prefix, so "Monday" is consumed whole
            // rather than leaving "day" behind.
            for (max in listOf(Int.MAX_VALUE, 3)) {
                for ((index, name) in names.withIndex()) {
                    val shortName = name.take(max)
                    if (text.regionMatches(position, shortName, 0, shortName.length, true)) {
                        // This is the length that was matched: the full name in the first pass and
                        // 3 in the second.
                        position += max.coerceAtMost(name.length)
                        return index
                    }
                }
            }
            return null
        }

        private fun epoch(): Boolean {
            val start = position
            // Negative epoch time
            if (!atEnd && text[position] == '-') {
                position++
            }
            // Consume digits.
            while (!atEnd && text[position] in '0'..'9') {
                position++
            }
            // Convert epoch entries to datetime instant.
            val time = text.substring(start, position).toLongOrNull()
            if (time != null) {
                val converted = runCatching {
                    LocalDateTime.ofEpochSecond(time, 0, ZoneOffset.UTC)
                }.getOrNull()
                if (converted != null) {
                    this.time.year   = converted.year
                    this.time.month  = converted.monthValue - 1
                    this.time.day    = converted.dayOfMonth
                    this.time.hour   = converted.hour
                    this.time.minute = converted.minute
                    this.time.second = converted.second
                    return true
                }
            }
            return false
        }

        private fun zoneOffset(): Boolean {
            // Parse 'Z' for Zulu, no offset.
            if (atEnd) return false
            if (text[position] == 'Z') {
                position++
                return true
            }
            // Parse offset character.
            if (text[position] != '+' && text[position] != '-') return false
            position++
            // Parse combined/separated offset hours and minutes.
            digits(2, 0..99) ?: return false
            if (!atEnd && text[position] == ':') position++
            return digits(2, 0..59) != null
        }


    }
    // endregion

    // region 常量
    /** Weekday names in order, 0=Sunday. */
    private val DAYS   = listOf(
        "Sunday", "Monday",   "Tuesday", "Wednesday",
        "Thursday", "Friday", "Saturday"
    )

    /** Month names in order, 0=January. */
    private val MONTHS = listOf(
        "January",   "February", "March",    "April",    "May",     "June",
        "July",      "August",   "September","October",  "November","December"
    )

    /** Amount of days before each month without leap year used to convert YD. */
    private val DAYS_BEFORE = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
    // endregion

    // region 外部调用
    /**
     * strflocaltime( {fmt} )
     * Formats a broken down time (or epoch seconds) with the given format string,
     * in the system default time zone.
     */
    fun strflocaltime(input: JsonNode, fmt: JsonNode): JsonNode = format(
        input, fmt, ZoneId.systemDefault(), "strflocaltime/1"
    )

    /**
     * strftime( {fmt} )
     * Formats a broken down time (or epoch seconds) with the given format string, in UTC.
     * To output a literal `%`, use `%%`. Unknown specifiers are written as they are.
     */
    fun strftime(input: JsonNode, fmt: JsonNode): JsonNode = format(
        input, fmt, ZoneOffset.UTC, "strftime/1"
    )

    /**
     * strptime( {fmt} )
     * Parses the input string with the given format into a broken down time,
     * an array of 8 numbers: year, month, day of the month, hour, minute, second,
     * day of the week, day of the year.
     *
     * Parsing may stop at whitespace; the unparsed rest of the input is then
     * appended to the array as a string.
     * Only English names are accepted with %a, %A, %b, %B and %h.
     * %g, %G, %U, %V, %W, %u, %w and %Z are read but not used.
     */
    fun strptime(input: JsonNode, fmt: JsonNode): JsonNode {
        if (!input.isTextual() || !fmt.isTextual()) {
            throw JsonQueryException("strptime/1 requires string inputs and arguments")
        }

        // Parse the input with the format.
        val inputText        = input.textValue()
        val reader           = Reader(inputText)
        val parsingSucceeded = reader.read(fmt.textValue())

        // Fail unless parsing succeeded and ended at the end of input or at whitespace.
        if (!parsingSucceeded || !reader.atEnd && !reader.peek().isWhitespace()) {
            throw JsonQueryException("date \"${inputText}\" does not match format \"${fmt.textValue()}\"")
        }

        // End parsing with weekday and year day.
        val broken = reader.time.apply {
            weekday = gaussWeekday(this)
            yearDay = KLJQTime.yearDay(this)
        }

        // Convert datetime to jq values.
        val result = broken.toNode()
        // Append the unparsed rest of the input.
        if (!reader.atEnd) {
            // The appended rest keeps its leading whitespace.
            val unparsed = reader.rest
            (result as ArrayNode).add(unparsed)
        }
        return result
    }

    /**
     * mktime
     * Converts a broken down time to epoch seconds, taking it as UTC.
     * mktime requires parsed datetime inputs.
     */
    fun mktime(input: JsonNode): JsonNode = if (input.isArray()) {
        val broken  = fromNode(input, "mktime requires parsed datetime inputs")
        val seconds = try {
            // DateTimeException comes from LocalDate.of when the normalized year is outside its
            // range.
            broken.epochSecond()
        } catch (e: DateTimeException) {
            throw JsonQueryException("invalid gmtime representation")
        }
        // A result of exactly -1, the second before the epoch, is reported as invalid as well.
        if (seconds == -1L) { throw JsonQueryException("invalid gmtime representation") }
        KLJQValue.number(seconds.toDouble())
    } else throw JsonQueryException("mktime requires array inputs")

    /**
     * gmtime
     * Converts epoch seconds to a UTC broken down time, an array of 8 values.
     * ```
     * $ jq 'gmtime' <<< 1425599507
     * [2015,2,5,23,51,47,4,63]
     * ```
     * | date fields   | Range                    | Notes     |
     * |---------------|--------------------------|-----------|
     * |0 Year         | 1900...                  |           |
     * |1 Month        | 0-11                     | Not 1-12  |
     * |2 Day of Month | 1-31                     |           |
     * |3 Hour         | 0-23                     |           |
     * |4 Minute       | 0-59                     |           |
     * |5 Second       | 0-59                     | fractional|
     * |6 Day of Week  | 0-6 (Sunday to Saturday) |           |
     * |7 Day of Year  | 0-365                    | Not 1-366 |
     */
    fun gmtime(input: JsonNode): JsonNode = breakDown(input, ZoneOffset.UTC, "gmtime()")


    /**
     * localtime
     * Converts epoch seconds to a broken down time in the system default time zone,
     * an array of 8 values as with gmtime.
     */
    fun localtime(input: JsonNode): JsonNode = breakDown(input, ZoneId.systemDefault(), "localtime()")

    // endregion

    // region 转换调用区域
    /** Break epoch seconds down into the JSON array representation. */
    private fun breakDown(
        input: JsonNode, id: ZoneId, name: String
    ): JsonNode = if (!input.isNumber()) {
        throw JsonQueryException("$name requires numeric inputs")
    } else {
        val floatTime = input.doubleValue()
        // Convert time to internal datetime representation.
        val instant = floor(floatTime).toLong()
        val broken  = try {
            LocalDateTime.ofInstant(Instant.ofEpochSecond(instant), id)
        } catch (e: DateTimeException) {
            throw JsonQueryException("error converting number of seconds since epoch to datetime")
        }

        // Convert time to JSON representation.
        val local = Broken(
            broken.year, broken.monthValue - 1, broken.dayOfMonth, broken.hour,
            broken.minute, broken.second, broken.dayOfWeek.value % 7, broken.dayOfYear - 1
        )
        // For input 1425599507.25 the seconds field is 47.25. The other fields stay whole.
        local.toNode(floatTime - floor(floatTime) + broken.second)
    }

    private fun format(
        input: JsonNode,
        fmt: JsonNode,
        id: ZoneId,
        name: String
    ): JsonNode {
        // Convert time to local time if necessary.
        val broken = if (input.isNumber()) {
            // A number is broken down in the same zone that is used for formatting, then read back
            // through fromNode like an array.
            breakDown(input, id, name)
        } else if (input.isArray()) {
            input
        } else {
            throw JsonQueryException("$name requires parsed datetime inputs")
        }

        // Check if format requirements was satisfied.
        val parse = if (!fmt.isTextual()) {
            throw JsonQueryException("$name requires a string format")
        } else {
            fromNode(broken, "$name requires parsed datetime inputs")
        }

        // Parse given time to string.
        val result = StringBuilder().apply {
            write(parse, fmt.textValue(), id, this)
        }.toString()
        // An empty format, or one whose fields all print nothing, raises this error.
        return if (result.isEmpty()) {
            throw JsonQueryException("$name: unknown system failure")
        } else {
            JsonNodeFactory.instance.textNode(result)
        }
    }

    // endregion

    // region 内部调用区域


    private fun fromNode(value: JsonNode, message: String): Broken {
        // Test if input contains enough information.
        val small = value.size() < 8
        // At least 8 elements are required, and the first 8 must be numbers. Further elements,
        // such as the string strptime appends, are ignored.
        val check = small || !(0 until 8).all { value[it].isNumber }
        return if (check) throw JsonQueryException(message) else {
            // toInt truncates toward zero, so fractional seconds are dropped here.
            fun Int.field(): Int = value[this].doubleValue().toInt()
            // Convert JSON representation to internal datetime.
            Broken(
                year = 0.field(), month = 1.field(), day = 2.field(), hour = 3.field(),
                minute = 4.field(), second = 5.field(), weekday = 6.field(), yearDay = 7.field()
            )
        }
    }

    private fun gaussWeekday(broken: Broken): Int {
        // Result 0 is Sunday.
        val century  = broken.year / 100                        // Century part of the year
        var decade   = broken.year % 100                        // Year of the century
        // When the year of the century is 0, decade becomes -1 while century stays unchanged. The
        // floor of -1/4.0 still yields the right day: 2000-01-01 gives -8, which becomes 6
        // (Saturday).
        if (broken.month < 2) decade -= 1                         // Jan and Feb belong to the last year.
        val encoded  = if (broken.month - 1 < 1) {               // Month offset for formula
            broken.month + 11
        } else {
            broken.month - 1
        }
        // Gauss's formula with month 0-based: January and February count as months 11 and 12 of
        // the previous year, and March as month 1. For 2015-03-06 it gives 6 + 2 + 15 + 3 + 5 - 40
        // = -9, whose rem is -2, so the result is 5 (Friday). rem keeps the sign, which is why a
        // negative result is shifted by 7.
        val result   = (broken.day + floor(2.6 * encoded - 0.2)   // Calculate days, acc. to Gauss
            .toInt() + decade + floor(decade / 4.0).toInt() +
            floor(century / 4.0).toInt() - 2 * century)
            .rem(7)

        // Return result as non-negative weekday.
        return if (result < 0) result + 7 else result
    }

    /** Calculate ISO8601 year and week number. */
    private fun isoWeek(broken: Broken): Pair<Int, Int> {
        // A Sunday counts as 7, so weeks run from Monday to Sunday.
        val isoWeek = (11 + broken.yearDay - if (broken.weekday == 0) 7 else broken.weekday) / 7

        // Reference day before or after current broken definition
        return when {
            // Week belongs to the last week of the previous year.
            isoWeek < 1                 -> {
                val previous = broken.year - 1
                // Days before the first ISO week belong to the last week of the previous year.
                Pair(previous, weeksIn(previous))
            }
            // Days past the last week of this year belong to week 1 of the next year.
            isoWeek > weeksIn(broken.year) -> Pair(broken.year + 1, 1)
            else -> Pair(broken.year, isoWeek)
        }
    }

    /** Returns amount of ISO8601 weeks when year has 52/53 weeks. */
    private fun weeksIn(year: Int): Int {
        val date = LocalDate.of(year, 1, 1)
        val nrd = date.dayOfWeek.value

        // dayOfWeek.value is ISO, so 4 is Thursday and 3 is Wednesday.
        return if (nrd == 4 || (nrd == 3 && date.isLeapYear)) {
            53 // Year has 53 weeks if Jan 1 is Thursday, or Jan 1 is Wednesday and it's a leap year.
        } else {
            52
        }
    }

    /**
     * Write a string containing modifiers or other characters reflecting the
     * provided half-baked datetime.
     * This method supports only a few formats from the GNU manual; unknown
     * specifiers and other characters are written as they are.
     */
    private fun write(
        parse: Broken,
        fmt: String,
        id: ZoneId,
        buff: StringBuilder
    ) {
        // Convert 24-hour format to 12-hour format of clock value.
        val clockHour = (parse.hour + 11) % 12 + 1
        var position  = 0
        while (position < fmt.length) {
            // Move to next position and check for bounds.
            val current  = fmt[position++]
            val nextChar = if (position < fmt.length) fmt[position] else null

            // No modify needed, check for format option.
            if (current != '%' || nextChar == null) {
                buff.append(current)
                continue
            }

            // Attempt to write field no matter what.
            position++

            // check whether '%' adjoins another '%.
            var field: Char = nextChar

            // Skip `%E*` or `%O*` modifier
            while ((field == 'E' || field == 'O')) {
                // A trailing %E or %O writes the modifier letter itself through the else branch.
                if (position < fmt.length) field = fmt[position++] else break
            }

            // Write string value of datetime component.
            when (field) {
                // '%' literal
                '%' -> buff.append('%')
                // %C       - century number           (00-99: 1900=19, 2000=20)
                'C'    -> buff.writePad(Math.floorDiv(parse.year, 100))
                // %d       - day of the month         (01-31)
                'd'    -> buff.writePad(parse.day)
                // %e       - day of the month         _1-31
                'e'    -> buff.writePad(parse.day, padChar = ' ')
                // %D, %x   - date                     (mm/dd/yy)
                'D', 'x' -> write(parse, "%m/%d/%y", id, buff)
                // %F       - date                     (yyyy-mm-dd)
                'F'    -> write(parse, "%Y-%m-%d", id, buff)
                // %G       - ISO year                 (yyyy)
                'G'    -> buff.writePad(isoWeek(parse).first, 4)
                // %g       - ISO year of the century  (00-99)
                'g'    -> buff.writePad(Math.floorMod(isoWeek(parse).first, 100))
                // %H       - hour of the day          (00-23)
                'H'    -> buff.writePad(parse.hour)
                // %I       - hour of the day          (01-12)
                'I'    -> buff.writePad(clockHour)
                // %j       - day of the year          (001-366)
                'j'    -> buff.writePad(parse.yearDay + 1, 3)
                // %k       - hour of the day          _0-23
                'k'    -> buff.writePad(parse.hour, padChar = ' ')
                // %l       - hour of the day          _1-12
                'l'    -> buff.writePad(clockHour, padChar = ' ')
                // %m       - month of the year        (01-12)
                'm'    -> buff.writePad(parse.month + 1)
                // %M       - minute of the hour       (00-59)
                'M'    -> buff.writePad(parse.minute)
                // %n       - newline
                'n'    -> buff.append('\n')
                // %p       - 12-hour clock meridian
                'p'    -> {
                    // Hour 12 prints PM and hour 0 prints AM.
                    val text = if (parse.hour >= 12) "PM" else "AM"
                    buff.append(text)
                }
                // %R       - time                     (%H:%M)
                'R'    -> write(parse, "%H:%M", id, buff)
                // %r       - time                     (%I:%M:%S %p)
                'r'    -> write(parse, "%I:%M:%S %p", id, buff)
                // %s       - epoch time               (seconds since calendar epoch)
                's'    -> {
                    // When zoned throws, for example for a year out of range, %s prints 0.
                    val times = runCatching { zoned(parse, id).toEpochSecond() }.getOrDefault(0L)
                    buff.append(times)
                }
                // %S       - second of the minute     (00-59)
                'S'    -> buff.writePad(parse.second)
                // %t       - tab
                't'    -> buff.append('\t')
                // %T, %X   - time                     (%H:%M:%S)
                'T', 'X' -> write(parse, "%H:%M:%S", id, buff)
                // %U       - weeknumber               ('00-53', Sunday as first day of week)
                'U'    -> buff.writePad((parse.yearDay + 7 - parse.weekday) / 7)

                // %V       - week of the year         (ISO, 01-53)
                'V'    -> buff.writePad(isoWeek(parse).second)
                // %W       - weeknumber               ('00-53', Monday as first day of week)
                'W'    -> buff.writePad((parse.yearDay + 7 - (parse.weekday + 6) % 7) / 7)
                // %u       - weekday                  (ISO: 1-7)
                'u'    -> buff.append(if (parse.weekday == 0) 7 else parse.weekday)
                // %v       - date                     (%e-%b-%Y)
                'v'    -> write(parse, "%e-%b-%Y", id, buff)
                // %w       - weekday                  (0-6, Sunday is first day of week)
                'w'    -> buff.append(parse.weekday)
                // %y       - year of the century      (00-99)
                'y'    -> buff.writePad(Math.floorMod(parse.year, 100))
                // %Y       - year of the era          (yyyy)
                'Y'    -> buff.writePad(parse.year, 4)
                // %z       - utc offset               (+-hhmm)
                'z'    -> {
                    // This is the offset of id at that instant. It falls back to +0000 when
                    // conversion fails.
                    val offset = runCatching { offset(zoned(parse, id).offset) }
                        .getOrDefault("+0000")
                    buff.append(offset)
                }
                // %Z       - timezone name
                'Z'    -> {
                    val result = runCatching { zoneName(zoned(parse, id)) }
                        .getOrDefault("")
                    buff.append(result)
                }
                // (%c      - full date and time       (%a %b %e %H:%M:%S %Y)
                'c'    -> write(parse, "%a %b %e %H:%M:%S %Y", id, buff)
                // %a       - abbreviated ("Sun")      weekday name
                'a'    -> buff.append(DAYS.getOrNull(parse.weekday)?.take(3) ?: "?")
                // %A       - full ("Sunday")          weekday name
                'A'    -> buff.append(DAYS.getOrNull(parse.weekday) ?: "?")
                // %b, %h   - abbreviated ("Apr")      month name
                'b', 'h' -> buff.append(MONTHS.getOrNull(parse.month)?.take(3) ?: "?")
                // %B       - full ("April")           month name
                'B'    -> buff.append(MONTHS.getOrNull(parse.month) ?: "?")
                // (%+      - date and time in date(1) format (%a %b %e %H:%M:%S %Z %Y)
                '+'    -> write(parse, "%a %b %e %H:%M:%S %Z %Y", id, buff)
                else -> buff.append(field)
            }
        }
    }

    /** Append the value left-padded to padLen with padChar. */
    private fun StringBuilder.writePad(
        value: Int, padLen: Int = 2, padChar: Char = '0'
    ) {
        // padStart never truncates: year 12345 prints in full and -5 stays "-5".
        append(value.toString().padStart(padLen, padChar))
    }

    /** Calculate the day of the year with the month offset and leap year. */
    private fun yearDay(parse: Broken): Int {
        // Check for leap year (also works if the month is out of bound)
        val leapDays = when {
            parse.month <= 1 -> 0 // January and February are before the leap day
            parse.year % 4 == 0 && parse.year % 100 != 0 -> 1 // Basic leap year check
            parse.year % 400 == 0 -> 1 // Check if century is leap year
            else -> 0 // Not leap year
        }

        // Increment 1 when there are leap days
        val lastDays = DAYS_BEFORE[Math.floorMod(parse.month, 12)] + leapDays
        // For 2024-03-01 (month 2, day 1) this gives 59 + 1 + 1 - 1 = 60.
        return lastDays + parse.day - 1
    }

    /** Zone name: "UTC" for UTC, else the short display name of the zone. */
    private fun zoneName(zoned: ZonedDateTime): String {
        return when (zoned.zone) {
            // The display name of ZoneOffset.UTC is "Z", so "UTC" is spelled out.
            ZoneOffset.UTC -> "UTC"
            else           -> zoned.zone.getDisplayName(TextStyle.SHORT, Locale.ROOT)
        }
    }

    /**
     * Format broken datetime to zoned datetime. Is set relative to the UTC
     * epoch and then set to the given zone.
     * @see LocalDateTime.ofEpochSecond
     */
    private fun zoned(
        broken: Broken,
        id: ZoneId
    ): ZonedDateTime {
        return LocalDateTime.ofEpochSecond(
            broken.epochSecond(), 0, ZoneOffset.UTC
        ).atZone(id)
    }

    /** Format timezone offset as +hhmm. */
    private fun offset(offset: ZoneOffset): String {
        // Offset seconds are truncated to whole minutes. For example, -19800 s becomes -330
        // minutes, printed as "-0530".
        val seconds  = offset.totalSeconds / 60
        val absolute = abs(seconds)
        val hours    = absolute / 60
        val minutes  = absolute % 60
        val prefix   = if (seconds < 0) "-" else "+"
        return prefix + "%02d%02d".format(Locale.ROOT, hours, minutes)
    }

    // endregion
}
