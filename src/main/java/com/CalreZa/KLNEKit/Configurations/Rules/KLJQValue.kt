/*
 * Parses JSON text into Jackson trees, writes trees back as compact JSON, formats doubles, and
 * defines a total order over JSON values. parse drives read, which sends every number token
 * through literal so that integers get the smallest fitting node and other numbers keep their
 * exact decimal text. dump and format turn trees and doubles back into text. compare ranks the
 * types first and then compares within a type, ordering strings by code point and objects by keys
 * sorted with that same string order. The object holds no mutable state of its own.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.min

object KLJQValue {
  /**
   * Up to this magnitude every integer has an exact double, so decimal can take longValue instead
   * of bigIntegerValue.
   */
  private const val EXACT_INTEGER: Double = 9_007_199_254_740_992.0  // 2^53
  private val FACTORY: com.fasterxml.jackson.core.JsonFactory =
    com.fasterxml.jackson.core.JsonFactory()
  private val NODES: com.fasterxml.jackson.databind.node.JsonNodeFactory =
    com.fasterxml.jackson.databind.node.JsonNodeFactory.instance

  /**
   * Optional sign, digits with an optional point, or a point followed by digits, then an optional
   * exponent; "1.", ".5" and "-2e3" match, but "." and "inf" do not.
   */
  private val DECIMAL: Regex =
    Regex("[+-]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")

  /**
   * Group 1 captures the sign, so only a leading "-" gives negative infinity.
   */
  private val INFINITE: Regex =
    Regex("([+-]?)inf(?:inity)?", RegexOption.IGNORE_CASE)

  /**
   * Trailing digits are allowed, so "nan123" also matches.
   */
  private val NOT_A_NUMBER: Regex =
    Regex("[+-]?nan[0-9]*", RegexOption.IGNORE_CASE)

  private const val HEX: String = "0123456789abcdef"

  val ORDER: Comparator<JsonNode> = Comparator { a, b -> compare(a, b) }

  fun dump(node: JsonNode): String {
    return StringBuilder().also { dump(node, it) }.toString()
  }

  /**
   * Integral values below 2147483647 in magnitude become IntNode, e.g. 3.0 gives IntNode 3; -0.0,
   * 2.5, NaN and infinities stay DoubleNode.
   */
  fun number(value: Double): JsonNode {
    return if (value == Math.rint(value) && abs(value) < 2_147_483_647.0 && !isNegativeZero(value))
      com.fasterxml.jackson.databind.node.IntNode.valueOf(value.toInt())
    else
      com.fasterxml.jackson.databind.node.DoubleNode.valueOf(value)
  }

  /**
   * KLJQLiteral is tested before the floating-point case, so a literal's stored text is written
   * verbatim instead of being reformatted; any node type not matched, such as a missing node,
   * prints as null.
   */
  private fun dump(node: JsonNode, builder: StringBuilder) {
    when {
      node.isTextual -> dumpString(node.textValue(), builder)
      node is KLJQLiteral -> builder.append(node.text)
      node.isFloatingPointNumber -> builder.append(format(node.doubleValue()))
      node.isNumber -> builder.append(node.asText())
      node.isArray -> {
        builder.append('[')
        for ((index, child) in node.withIndex()) {
          if (index > 0) builder.append(',')
          dump(child, builder)
        }
        builder.append(']')
      }
      node.isObject -> {
        builder.append('{')
        // Fields are written in the node's own order, not sorted.
        val fields: Iterator<Map.Entry<String, JsonNode>> = node.fields()
        for ((index, entry) in fields.asSequence().withIndex()) {
          val (key, value) = entry
          if (index > 0) builder.append(',')
          dumpString(key, builder)
          builder.append(':')
          dump(value, builder)
        }
        builder.append('}')
      }
      node.isBoolean -> builder.append(node.booleanValue())
      else -> builder.append("null")
    }
  }

  fun number(value: Int): JsonNode {
    return com.fasterxml.jackson.databind.node.IntNode.valueOf(value)
  }

  // Reorders UTF-16 units so that surrogates sort above all other BMP characters (code point order)
  private fun codePointOrder(c: Char): Int {
    val code: Int = c.code
    // For example, U+E000 maps to 0xD800 and U+D800 maps to 0xF800, so the range E000–FFFF moves
    // down to D800–F7FF and surrogates move up to F800–FFFF.
    return when {
      code >= 0xE000 -> code - 0x800
      code >= 0xD800 -> code + 0x2000
      else -> code
    }
  }

  /**
   * A NaN on the left returns -1 before the right side is checked. Equal doubles are then settled
   * by exact decimals where both sides have one: the longs 9007199254740993 and 9007199254740992
   * share a double, but their BigDecimals differ.
   */
  private fun compareNumbers(node: JsonNode, other: JsonNode): Int {
    val lhs: Double = node.doubleValue()
    val rhs: Double = other.doubleValue()
    return when {
      lhs.isNaN() -> -1
      rhs.isNaN() -> 1
      lhs == rhs -> {
        val decimal1: BigDecimal = decimal(node)
          ?: return 0
        val decimal2: BigDecimal = decimal(other)
          ?: return 0
        decimal1.compareTo(decimal2)
      }
      else -> lhs.compareTo(rhs)
    }
  }

  /**
   * Sorted key lists are compared pairwise before their sizes, so {"a":1,"c":1} sorts below
   * {"b":1} regardless of size; values are compared only when the key sets are equal, in sorted
   * key order.
   */
  private fun compareObjects(node: JsonNode, other: JsonNode): Int {
    val leftKeys: List<String> = sortedKeys(node)
    val rightKeys: List<String> = sortedKeys(other)
    for (index in 0 until min(leftKeys.size, rightKeys.size)) {
      val diff: Int = compareStrings(leftKeys[index], rightKeys[index])
      if (diff != 0) return diff
    }
    if (leftKeys.size != rightKeys.size) {
      return leftKeys.size.compareTo(rightKeys.size)
    }
    for (key in leftKeys) {
      val diff: Int = compare(node[key], other[key])
      if (diff != 0) return diff
    }
    return 0
  }

  /**
   * Gives null for non-literal floating-point nodes, which makes compareNumbers treat equal
   * doubles as equal.
   */
  private fun decimal(node: JsonNode): BigDecimal? {
    return when {
      abs(node.doubleValue()) <= EXACT_INTEGER && node.isIntegralNumber ->
        BigDecimal(node.longValue())
      node is KLJQLiteral ->
        BigDecimal(node.text)
      node.isIntegralNumber ->
        BigDecimal(node.bigIntegerValue())
      else ->
        null
    }
  }

  private fun dumpString(value: String, builder: StringBuilder) {
    builder.append('"')
    for (char in value) {
      when (char) {
        '"' -> builder.append("\\\"")
        '\\' -> builder.append("\\\\")
        '\n' -> builder.append("\\n")
        '\t' -> builder.append("\\t")
        '\r' -> builder.append("\\r")
        '\b' -> builder.append("\\b")
        '\u000C' -> builder.append("\\f")
        else -> {
          if (char < ' ' || char == 0x7F.toChar()) {
            builder.append("\\u00")
            builder.append(HEX[char.code shr 4])
            builder.append(HEX[char.code and 0x0F])
          } else {
            builder.append(char)
          }
        }
      }
    }
    builder.append('"')
  }

  private fun isNegativeZero(value: Double): Boolean {
    // Only -0.0 yields negative infinity here.
    return value == 0.0 && (1.0 / value) < 0
  }

  /**
   * Gives null (and any unmatched node) 0, false 1, true 2, number 3, string 4, array 5 and object
   * 6; booleans are fully ordered by rank alone.
   */
  private fun rank(node: JsonNode): Int {
    return when {
      node.isBoolean -> if (node.booleanValue()) 2 else 1
      node.isNumber -> 3
      node.isTextual -> 4
      node.isArray -> 5
      node.isObject -> 6
      else -> 0
    }
  }

  /**
   * Expects the parser to be on the token to read and leaves it on that value's last token.
   * Duplicate object keys overwrite, so the last one wins, and a number literal rejects falls back
   * to a plain double.
   */
  private fun read(parser: com.fasterxml.jackson.core.JsonParser): JsonNode {
    return when (parser.currentToken()) {
      com.fasterxml.jackson.core.JsonToken.START_OBJECT -> {
        val node: com.fasterxml.jackson.databind.node.ObjectNode =
          com.fasterxml.jackson.databind.node.ObjectNode(NODES)
        while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_OBJECT) {
          val name: String = parser.currentName()
          // Moves from the field name onto its value before recursing.
          parser.nextToken()
          node.set<JsonNode>(name, read(parser))
        }
        node
      }
      com.fasterxml.jackson.core.JsonToken.START_ARRAY -> {
        val node: com.fasterxml.jackson.databind.node.ArrayNode =
          com.fasterxml.jackson.databind.node.ArrayNode(NODES)
        while (parser.nextToken() != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
          node.add(read(parser))
        }
        node
      }
      com.fasterxml.jackson.core.JsonToken.VALUE_STRING -> com.fasterxml.jackson.databind.node.TextNode.valueOf(parser.text)
      com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_INT, com.fasterxml.jackson.core.JsonToken.VALUE_NUMBER_FLOAT -> {
        val text: String = parser.text
        literal(text) ?: com.fasterxml.jackson.databind.node.DoubleNode.valueOf(parser.doubleValue)
      }
      com.fasterxml.jackson.core.JsonToken.VALUE_TRUE -> com.fasterxml.jackson.databind.node.BooleanNode.TRUE
      com.fasterxml.jackson.core.JsonToken.VALUE_FALSE -> com.fasterxml.jackson.databind.node.BooleanNode.FALSE
      else -> com.fasterxml.jackson.databind.node.NullNode.instance
    }
  }

  fun compare(a: JsonNode, b: JsonNode): Int {
    // A rank difference decides the result at once, so the branches below only ever see two values
    // of the same type.
    rank(a).compareTo(rank(b)).also { if (it != 0) return it }
    return when {
      a.isNumber -> compareNumbers(a, b)
      a.isTextual -> compareStrings(a.textValue(), b.textValue())
      // Arrays compare element-wise, and a shorter prefix comes first: [1] < [1,0].
      a.isArray -> {
        for (index in 0 until min(a.size(), b.size())) {
          compare(a[index], b[index]).also { if (it != 0) return it }
        }
        a.size().compareTo(b.size())
      }
      a.isObject -> compareObjects(a, b)
      else -> 0
    }
  }

  fun compareStrings(a: String, b: String): Int {
    for (index in 0 until min(a.length, b.length)) {
      val l: Char = a[index]
      val r: Char = b[index]
      if (l != r) {
        return codePointOrder(l).compareTo(codePointOrder(r))
      }
    }
    return a.length.compareTo(b.length)
  }

  /**
   * NaN prints as null, and infinities are clamped to ±MAX_VALUE, so they print as
   * 1.7976931348623157e+308. Integral values below 1e15 print as plain longs (42.0 gives "42");
   * everything else uses the fewest significant digits from the search below.
   */
  fun format(value: Double): String {
    if (value.isNaN()) return "null"
    val clamped: Double = value.coerceIn(-Double.MAX_VALUE, Double.MAX_VALUE)
    if (clamped == 0.0) return if (isNegativeZero(clamped)) "-0" else "0"
    if (clamped == Math.rint(clamped) && abs(clamped) < 1e15) {
      return clamped.toLong().toString()
    }
    val decimal: BigDecimal = BigDecimal(abs(clamped))
    // The threshold is the smallest normal double; subnormals can round-trip with fewer digits,
    // e.g. 4.9e-324 reads back from a single digit, "5E-324".
    val startPrecision: Int = if (abs(clamped) < 2.2250738585072014e-308) 1 else 15
    var rounded: BigDecimal = decimal
    // Shortest precision that reads back as the same double
    for (precision in startPrecision until 18) {
      rounded = decimal.round(MathContext(precision, RoundingMode.HALF_EVEN))
      if (rounded.toDouble() == abs(clamped)) break
    }
    val stripped: BigDecimal = rounded.stripTrailingZeros()
    val digits: String = stripped.unscaledValue().toString()
    // Gives the decimal point's position within digits: 1234.5 gives digits "12345" and point 4,
    // 0.1 gives point 0, and 1e17 gives digits "1" and point 18.
    val point: Int = digits.length - stripped.scale()

    return buildString {
      if (clamped < 0) append('-')
      // For example, 1e17 (point 18 > 16) prints "1e+17", 0.00001 (point -4) prints "1e-05", and
      // 0.001 (point -2) prints "0.001".
      if (point > digits.length + 15 || point <= -4) {
        append(digits[0])
        if (digits.length > 1) append('.').append(digits, 1, digits.length)
        val exponent: Int = point - 1
        append('e')
        append(if (exponent >= 0) '+' else '-')
        if (abs(exponent) < 10) append('0')
        append(abs(exponent))
      } else if (point <= 0) {
        append("0.")
        repeat(-point) { append('0') }
        append(digits)
      } else if (point >= digits.length) {
        append(digits)
        repeat(point - digits.length) { append('0') }
      } else {
        append(digits, 0, point)
        append('.')
        append(digits, point, digits.length)
      }
    }
  }

  fun isTrue(node: JsonNode): Boolean {
    // Only null, missing and false are falsy; 0 and "" count as true.
    return !node.isNull && !node.isMissingNode && if (node.isBoolean) node.booleanValue() else true
  }

  /**
   * Gives null unless text matches DECIMAL. Text of only digits and minus becomes IntNode,
   * LongNode or BigIntegerNode, whichever fits first, except "-0", which becomes a literal. Any
   * other text keeps its BigDecimal form, e.g. "1.50" stays "1.50", "1e2" becomes "1E+2", and "+5"
   * becomes "5".
   */
  fun literal(text: String): JsonNode? {
    if (!DECIMAL.matches(text)) return null
    val value = text.toDouble()
    val isExact: Boolean = text.all { it in '0'..'9' || it == '-' }
    if (!isExact) {
      val decimal: BigDecimal = try {
        BigDecimal(text)
      } catch (exception: NumberFormatException) {
        // An exponent beyond BigDecimal's range, e.g. "1e9999999999", lands here and gives a plain
        // double.
        return com.fasterxml.jackson.databind.node.DoubleNode.valueOf(value)
      }
      // BigDecimal drops the sign of a zero, so "-0.0" would otherwise come out as "0.0".
      val exactText: String = if (decimal.signum() == 0 && text.startsWith("-")) {
        "-${decimal}"
      } else {
        decimal.toString()
      }
      return KLJQLiteral(value, exactText)
    } else if (isNegativeZero(value)) {
      return KLJQLiteral(value, "-0")
    }

    return text.toIntOrNull()?.let { com.fasterxml.jackson.databind.node.IntNode.valueOf(it) }
      ?: text.toLongOrNull()?.let { com.fasterxml.jackson.databind.node.LongNode(it) }
      ?: com.fasterxml.jackson.databind.node.BigIntegerNode(BigInteger(text))
  }

  fun numberFromText(text: String): JsonNode? {
    // Only spaces, tabs, CR and LF are trimmed. Tries a decimal literal first, then inf or
    // infinity in any case, then nan; otherwise gives null.
    val value: String = text.trim(' ', '\t', '\r', '\n')
    literal(value)?.also { return it }

    INFINITE.matchEntire(value)?.let {
      return com.fasterxml.jackson.databind.node.DoubleNode.valueOf(
        if (it.groupValues[1] == "-") Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
      )
    }

    if (NOT_A_NUMBER.matches(value)) return com.fasterxml.jackson.databind.node.DoubleNode.valueOf(Double.NaN)

    return null
  }

  fun parse(text: String): JsonNode? {
    // Drops one leading byte order mark.
    val source: String = text.removePrefix("\uFEFF")
    val parser: com.fasterxml.jackson.core.JsonParser =
      (try { FACTORY.createParser(source) } catch (exception: com.fasterxml.jackson.core.JsonProcessingException) { return null })

    return try {
      parser.use {
        // Gives null for empty input and for any content after the first value, e.g. "1 2".
        parser.nextToken()?.let {
          read(parser).takeIf { _ -> parser.nextToken() == null }
        }
      }
    } catch (exception: com.fasterxml.jackson.core.JsonProcessingException) {
      null
    }
  }

  fun sortedKeys(node: JsonNode): List<String> {
    return node.fieldNames().asSequence().toCollection(ArrayList()).apply {
      sortWith { lhs, rhs -> compareStrings(lhs, rhs) }
    }
  }

  /**
   * Strings come back without quotes; other values come back as compact JSON.
   */
  fun text(node: JsonNode): String {
    return if (node.isTextual) node.textValue() else dump(node)
  }
}
