/*
 * Builds, once, the root jq scope that programs are evaluated against, using the jackson-jq
 * library. The lazy root property runs buildRootScope on first access: it loads the jq 1.7
 * builtins through the service loader, registers the functions defined here group by group, and
 * finally hands a jq source resource to KLJQProgram.define so those definitions go into the same
 * scope. The two helpers value and call adapt Kotlin lambdas to jackson-jq Function objects.
 * Functions built with value receive their arguments already evaluated, while call gives a
 * generator-style function the raw argument expressions to drive itself. Early exits from
 * generators throw a fresh KLJQStop and catch only that same instance, so nested exits pass
 * through each other.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.NullNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import net.thisptr.jackson.jq.BuiltinFunctionLoader
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.Function
import net.thisptr.jackson.jq.Output
import net.thisptr.jackson.jq.PathOutput
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.Versions
import net.thisptr.jackson.jq.exception.JsonQueryException
import net.thisptr.jackson.jq.exception.JsonQueryTypeException
import net.thisptr.jackson.jq.exception.JsonQueryUserException
import net.thisptr.jackson.jq.path.Path
import org.jcodings.specific.UTF8Encoding
import org.joni.Regex
import org.joni.Syntax
import org.joni.exception.JOniException
import java.math.BigDecimal
import java.util.Base64
import java.util.Locale
import kotlin.math.IEEErem
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

object KLJQRuntime {
    /**
     * Class path resource holding jq source; buildRootScope reads it as UTF-8 after every Kotlin
     * builtin here is registered, so they are already in the scope when it is parsed.
     */
    private const val DEFINITIONS: String = "KLNEKit/jq/builtin.jq"

    /**
     * Keys of loaded builtins that are kept out of the root scope.
     */
    private val NOT_BUILTINS: Set<String> = setOf("debug_scope/0")

    private val NODES: JsonNodeFactory = JsonNodeFactory.instance
    private val NULL: JsonNode = NullNode.instance

    /**
     * Built on first access; Kotlin lazy is synchronized by default, so concurrent first readers
     * build it only once, and if building throws, the next access tries again.
     */
    val root: Scope by lazy { buildRootScope() }

    /**
     * Copies the list into a new array node whose capacity is preset to the list size.
     */
    private fun array(p: List<JsonNode>): ArrayNode {
        val result = ArrayNode(NODES, p.size)
        for (value in p) {
            result.add(value)
        }
        return result
    }

    /**
     * Returns the elements of an array input; s is the verb placed in the error message, as in
     * "cannot be sorted".
     */
    private fun array(p: JsonNode, s: String): List<JsonNode> {
        if (!p.isArray) throw JsonQueryTypeException("%s cannot be $s, as it is not an array", p)
        return p.toList()
    }

    private fun bool(p: Boolean): JsonNode = BooleanNode.valueOf(p)

    private fun text(p: String): JsonNode = TextNode.valueOf(p)

    /**
     * Registers a generator-style function: the lambda gets the argument expressions, input, path
     * and output bundled in a Call and decides itself when and how often to emit.
     */
    private fun call(scope: Scope, name: String, arity: Int, c: (Call) -> Unit) {
        scope.addFunction(name, arity, Function { scope1, args, input, path, output, _ ->
            c(Call(scope1, args, input, path, output))
        })
    }

    /**
     * Registers a function whose arguments are evaluated to values before e runs. e gets the input
     * and the argument values in declaration order; a null result emits nothing, so such a
     * function can yield zero outputs.
     */
    private fun value(scope: Scope, name: String, arity: Int, e: (JsonNode, List<JsonNode>) -> JsonNode?) {
        scope.addFunction(name, arity, Function { scope1, args, input, _, output, _ ->
            val values = arrayOfNulls<JsonNode>(arity)

            // Arguments are evaluated from the last to the first, one combination per emitted value.
            fun evaluate(index: Int) {
                // Every slot is filled, so e runs once for this combination. In f(a; b) with a
                // emitting 1,2 and b emitting 3,4, the last argument is the outer loop, so e sees
                // (1,3), (2,3), (1,4), (2,4). With arity 0 this branch runs at once with an empty
                // list.
                if (index < 0) {
                    val result = e(input, values.map { it!! })
                    if (result != null) {
                        output.emit(result, null)
                    }
                    return
                }
                // Each value of this argument overwrites its slot and the recursion goes on to the
                // next lower slot; overwriting is fine because e has already run for the earlier
                // value.
                args[index].apply(scope1, input, Output { argument ->
                    values[index] = argument
                    evaluate(index - 1)
                })
            }

            evaluate(arity - 1)
        })
    }

    /**
     * Order matters: KLJQProgram.rankOperators runs before anything else, the loaded builtins go
     * in before the groups below (the setpath wrapper reads the loaded version back), and the jq
     * definitions are parsed last against the finished scope.
     */
    private fun buildRootScope(): Scope {
        KLJQProgram.rankOperators()
        val scope = Scope.newEmptyScope()
        val loader = KLJQRuntime::class.java.classLoader
        val builtins = BuiltinFunctionLoader.getInstance().loadFunctionsFromServiceLoader(loader, Versions.JQ_1_7)
        // Keys in the loaded map are compared directly against NOT_BUILTINS entries such as
        // debug_scope/0.
        builtins.filterKeys { it !in NOT_BUILTINS }.forEach { (name, function) -> scope.addFunction(name, function) }
        // ENV is an empty object, like the result of env below, so programs see no process
        // environment.
        scope.setValue("ENV", ObjectNode(NODES))
        scope.setValue("__loc__", ObjectNode(NODES).put("file", "<top-level>").put("line", 1))
        control(scope)
        values(scope)
        order(scope)
        strings(scope)
        regex(scope)
        formats(scope)
        math(scope)
        time(scope)

        // A missing resource makes the whole root scope build fail with IllegalStateException.
        val resource = loader.getResourceAsStream(DEFINITIONS)
            ?: throw IllegalStateException("$DEFINITIONS is missing")
        val definitions = resource.use { input -> String(input.readBytes(), Charsets.UTF_8) }
        KLJQProgram.define(definitions, scope)
        return scope
    }

    /**
     * Control and environment builtins; most of them throw or return a fixed value, and none reads
     * process input, files, modules or the environment.
     */
    private fun control(scope: Scope) {
        // error/0 raises the input itself as the error value; error/1 raises its argument value.
        value(scope, "error", 0) { p, _ -> throw JsonQueryUserException(p) }
        value(scope, "error", 1) { _, input -> throw JsonQueryUserException(input[0]) }
        // All three halt forms throw KLJQHalt and ignore both the input and any argument.
        value(scope, "halt", 0) { _, _ -> throw KLJQHalt() }
        value(scope, "halt_error", 0) { _, _ -> throw KLJQHalt() }
        value(scope, "halt_error", 1) { _, _ -> throw KLJQHalt() }
        // input always fails with a break error, so a program cannot pull further inputs.
        value(scope, "input", 0) { _, _ -> throw JsonQueryException("break") }
        // debug and stderr pass the input through unchanged and write nothing.
        value(scope, "debug", 0) { p, _ -> p }
        value(scope, "stderr", 0) { p, _ -> p }
        value(scope, "input_filename", 0) { _, _ -> NULL }
        value(scope, "input_line_number", 0) { _, _ -> throw JsonQueryException("Unknown input line number") }
        value(scope, "get_search_list", 0) { _, _ -> array(emptyList()) }
        // A null result from value emits nothing, so these two produce no output at all.
        value(scope, "get_prog_origin", 0) { _, _ -> null }
        value(scope, "get_jq_origin", 0) { _, _ -> null }
        value(scope, "modulemeta", 0) { _, _ -> throw JsonQueryException("a program cannot import modules") }
        value(scope, "env", 0) { _, _ -> ObjectNode(NODES) }
        // Reads the scope's functions at call time, so functions added to this scope after this
        // line also appear.
        value(scope, "builtins", 0) { _, _ -> listBuiltinNames(scope) }
        call(scope, "first", 1) { firstOfCall(it) }
        call(scope, "limit", 2) { limitCallValue(it) }
        call(scope, "nth", 2) { nthOf(it) }
        // isempty is true when its argument produces no value; only the first value is requested.
        call(scope, "isempty", 1) { it.emit(bool(firstValue(it.args[0], it.scope, it.input) == null)) }
        // any and all share quantified: any stops at the first truthy value and answers true, all
        // stops at the first falsy value and answers false. For an empty input any gives false and
        // all gives true.
        listOf("any" to true, "all" to false).forEach { (name, terminal) ->
            call(scope, name, 0) { call ->
                call.emit(bool(quantified(terminal, { test -> each(call.input, test) }) { value, test ->
                    test(value)
                }))
            }
            // The one-argument forms test f on each element of the input array or object; every
            // output of f counts, so f emitting false then true makes any true.
            call(scope, name, 1) { call ->
                call.emit(bool(quantified(terminal, { test -> each(call.input, test) }) { value, test ->
                    call.each(0, value) { result, _ -> test(result) }
                }))
            }
            // The two-argument forms take elements from generator argument 0 evaluated on the
            // input instead of iterating the input, and test each with argument 1.
            call(scope, name, 2) { call ->
                call.emit(bool(quantified(terminal, { body -> call.each(0) { value, _ -> body(value) } }) { value, test ->
                    call.each(1, value) { result, _ -> test(result) }
                }))
            }
        }
    }

    private fun values(scope: Scope) {
        value(scope, "tostring", 0) { p, _ -> text(KLJQValue.text(p)) }
        value(scope, "tojson", 0) { p, _ -> text(KLJQValue.dump(p)) }
        // Numbers pass through; strings are parsed with KLJQValue.numberFromText, and a string it
        // cannot parse is a type error.
        value(scope, "tonumber", 0) { p, _ ->
            when {
                p.isNumber -> p
                !p.isTextual -> throw JsonQueryTypeException("%s cannot be parsed as a number", p)
                else -> KLJQValue.numberFromText(p.textValue())
                    ?: throw JsonQueryTypeException("%s cannot be parsed as a number", p)
            }
        }
        // A blank string emits nothing; otherwise the text is parsed as JSON, then as a number,
        // and fails only when both give null.
        value(scope, "fromjson", 0) { p, _ ->
            if (!p.isTextual) throw JsonQueryTypeException("%s cannot be parsed as JSON", p)
            val s = p.textValue()
            if (s.isBlank()) {
                null
            } else {
                KLJQValue.parse(s)
                    ?: KLJQValue.numberFromText(s)
                    ?: throw JsonQueryTypeException("%s (while parsing as JSON)", p)
            }
        }
        // Strings count code points, so a character outside the BMP counts 1 though it is two
        // chars; arrays and objects count entries; numbers give their absolute value, -3 gives 3;
        // null gives 0; booleans fail.
        value(scope, "length", 0) { p, _ ->
            when {
                p.isTextual -> {
                    val s = p.textValue()
                    KLJQValue.number(s.codePointCount(0, s.length))
                }
                p.isContainerNode -> KLJQValue.number(p.size())
                p.isNumber -> KLJQValue.number(abs(p.doubleValue()))
                !p.isNull -> throw JsonQueryTypeException("%s has no length", p)
                else -> KLJQValue.number(0)
            }
        }
        // Objects need a text key and arrays a number key; any other pairing fails. An array index
        // is truncated by toInt, so [1,2] has 1.9 is true and has 2 is false; NaN, and an index
        // whose truncation is negative such as -1, give false.
        value(scope, "has", 1) { p, input ->
            val key = input[0]
            when {
                p.isObject && key.isTextual -> bool(p.has(key.textValue()))
                !p.isArray || !key.isNumber -> throw JsonQueryTypeException("Cannot check whether %s has a %s key", p, key)
                else -> {
                    val index = key.doubleValue()
                    bool(!index.isNaN() && index.toInt() >= 0 && index.toInt() < p.size())
                }
            }
        }
        // Reads the loaded setpath/2 before the replacement is registered, and the replacement
        // then delegates to it.
        val setpath = scope.getFunction("setpath", 2)
        // The path argument is wrapped so that it is evaluated as a path expression.
        scope.addFunction("setpath", 2, Function { scope1, args, input, path, output, version ->
            setpath.apply(scope1, listOf<Expression>(KLJQPathArgument(args[0]), args[1]), input, path, output, version)
        })
        call(scope, "map_values", 1) { mapValuesCall(it) }
        call(scope, "walk", 1) { walkCall(it) }
    }

    private fun order(scope: Scope) {
        // Objects give their keys in KLJQValue.sortedKeys order, arrays give 0 to size - 1,
        // anything else fails.
        value(scope, "keys", 0) { p, _ ->
            val result = ArrayNode(NODES)
            if (p.isObject) {
                for (key in KLJQValue.sortedKeys(p)) {
                    result.add(key)
                }
            } else {
                if (!p.isArray) throw JsonQueryTypeException("%s has no keys", p)
                for (index in 0 until p.size()) {
                    result.add(index)
                }
            }
            result
        }
        // sort, unique, min and max key each element by itself; a non-array input fails with the
        // verb shown in the message.
        value(scope, "sort", 0) { p, _ -> array(sorted(array(p, "sorted").map { Keyed(it, it) })) }
        // unique keeps the first element of each group of equal values; the sort is stable, so
        // that is the earliest one in input order.
        value(scope, "unique", 0) { p, _ -> array(groups(array(p, "grouped").map { Keyed(it, it) }).map { it[0] }) }
        // min and max of an empty array give null.
        value(scope, "min", 0) { p, _ -> extreme(array(p, "searched").map { Keyed(it, it) }, true) }
        value(scope, "max", 0) { p, _ -> extreme(array(p, "searched").map { Keyed(it, it) }, false) }
        // The _by forms key each element by all outputs of the argument, collected into an array
        // by keyed.
        call(scope, "sort_by", 1) { it.emit(array(sorted(keyed(it, "sorted")))) }
        // Each group becomes an inner array, and groups come out in ascending key order.
        call(scope, "group_by", 1) { c ->
            val result = ArrayNode(NODES)
            for (group in groups(keyed(c, "grouped"))) {
                result.add(array(group))
            }
            c.emit(result)
        }
        call(scope, "unique_by", 1) { call -> call.emit(array(groups(keyed(call, "grouped")).map { it[0] })) }
        call(scope, "min_by", 1) { it.emit(extreme(keyed(it, "searched"), true)) }
        call(scope, "max_by", 1) { it.emit(extreme(keyed(it, "searched"), false)) }
    }

    private fun strings(scope: Scope) {
        // Only A to Z are moved to lower case by the fixed distance; every other character,
        // non-ASCII ones included, is kept.
        value(scope, "ascii_downcase", 0) { p, _ -> mapAscii(p, 'A'..'Z', 'a' - 'A') }
        value(scope, "ascii_upcase", 0) { p, _ -> mapAscii(p, 'a'..'z', 'A' - 'a') }
        value(scope, "implode", 0) { p, _ -> implode(p) }
        value(scope, "join", 1) { p, input -> join(p, input[0]) }
        // index and rindex take the first and last entry of the indices result; an empty array or
        // null result gives null.
        value(scope, "indices", 1) { p, input -> indices(p, input[0]) }
        value(scope, "index", 1) { p, input -> firstOf(indices(p, input[0])) }
        value(scope, "rindex", 1) { p, input -> lastOf(indices(p, input[0])) }
    }

    /**
     * _match_impl gets regex, flags and test mode as values; _sub_impl is generator-style because
     * the replacement must be run per match with the captures as input.
     */
    private fun regex(scope: Scope) {
        value(scope, "_match_impl", 3) { p, input -> regexMatches(p, input[0], input[1], input[2]) }
        call(scope, "_sub_impl", 3) { regexSubstitute(it) }
    }

    private fun formats(scope: Scope) {
        val formats = mapOf<String, (JsonNode) -> String>(
            "text" to { KLJQValue.text(it) },
            "json" to { KLJQValue.dump(it) },
            "html" to { htmlEscape(it) },
            "uri" to { uriEncode(it) },
            "csv" to { csvRow(it) },
            "tsv" to { tsvRow(it) },
            "sh" to { p -> (if (p.isArray) p.toList() else listOf(p)).joinToString(" ") { shellFormat(it) } },
            "base64" to { base64Encode(it) },
            "base64d" to { base64Decode(it) },
        )
        formats.forEach { (name, c) ->
            value(scope, "@$name", 0) { p, _ -> text(c(p)) }
        }
        // The format name comes from the argument; a non-text argument has a null textValue, finds
        // no entry and fails like an unknown name.
        value(scope, "format", 1) { p, input ->
            val name = input[0].textValue()
            text(formats[name]?.invoke(p) ?: throw JsonQueryException("${KLJQValue.text(input[0])} is not a valid format"))
        }
    }

    /**
     * Every math builtin converts its operands with number, which rejects non-numbers, and wraps
     * the Double result with KLJQValue.number.
     */
    private fun math(scope: Scope) {
        fun unary(name: String, c: (Double) -> Double) {
            value(scope, name, 0) { p, _ -> KLJQValue.number(c(number(p))) }
        }

        fun binary(name: String, e: (Double, Double) -> Double) {
            // Binary builtins use only their two arguments and ignore the input, as in pow(2; 10).
            value(scope, name, 2) { _, input -> KLJQValue.number(e(number(input[0]), number(input[1]))) }
        }

        unary("fabs") { abs(it) }
        // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3, while rint and nearbyint
        // round ties to even and give 2 and -2.
        unary("round") { if (it.isNaN() || it.isInfinite()) it else Math.copySign(floor(abs(it) + 0.5), it) }
        unary("rint") { Math.rint(it) }
        unary("nearbyint") { Math.rint(it) }
        unary("trunc") { truncation(it) }
        unary("acosh") { ln(sqrt(it * it - 1) + it) }
        // Works on the absolute value and restores the sign, so -x gives the negated result, and a
        // zero of either sign comes back as it is.
        unary("asinh") { if (it == 0.0) it else Math.copySign(ln(sqrt(it * it + 1) + abs(it)), it) }
        // ln1p(2x/(1-x)) equals ln((1+x)/(1-x)), so this is half of that logarithm.
        unary("atanh") { 0.5 * ln1p(2 * it / (1 - it)) }
        unary("logb") { logb(it) }
        // Scales into [1, 2) by the binary exponent: 12 has logb 3 and gives 1.5; zero, NaN and
        // infinities come back unchanged.
        unary("significand") {
            if (it == 0.0 || it.isNaN() || it.isInfinite()) it else scaled(it, -logb(it))
        }
        binary("pow") { x, y -> x.pow(y) }
        binary("atan2") { x, y -> atan2(x, y) }
        binary("copysign") { x, y -> Math.copySign(x, y) }
        // drem and remainder round the quotient to nearest, so 5 remainder 3 is -1, while fmod
        // truncates and keeps the dividend's sign, so 5 fmod 3 is 2 and -5 fmod 3 is -2.
        binary("drem") { x, y -> x.IEEErem(y) }
        binary("remainder") { x, y -> x.IEEErem(y) }
        // fdim gives x - y when x is larger and 0 otherwise, or NaN if either operand is NaN.
        binary("fdim") { x, y -> if (x.isNaN() || y.isNaN()) Double.NaN else if (x > y) x - y else 0.0 }
        // fmax and fmin return the other operand when one is NaN, and NaN only when both are.
        binary("fmax") { x, y -> if (x.isNaN()) y else if (y.isNaN()) x else max(x, y) }
        binary("fmin") { x, y -> if (x.isNaN()) y else if (y.isNaN()) x else min(x, y) }
        binary("fmod") { x, y -> x % y }
        binary("hypot") { x, y -> hypot(x, y) }
        binary("nextafter") { x, y -> Math.nextAfter(x, y) }
        binary("nexttoward") { x, y -> Math.nextAfter(x, y) }
        // All three names scale by a power of two through scaled, which truncates the exponent to
        // Int: ldexp(3; 2.9) is 12.
        for (name in listOf("ldexp", "scalb", "scalbln")) {
            binary(name) { x, y -> scaled(x, y) }
        }
        value(scope, "fma", 3) { _, input -> KLJQValue.number(fma(number(input[0]), number(input[1]), number(input[2]))) }
        // Returns [fraction, integer part], both with the sign of x: -3.5 gives [-0.5, -3]; an
        // infinity gives a zero fraction of its sign and the infinity itself.
        value(scope, "modf", 0) { p, _ ->
            val x = number(p)
            val fraction = if (x.isInfinite()) Math.copySign(0.0, x) else x - truncation(x)
            array(listOf(KLJQValue.number(fraction), KLJQValue.number(truncation(x))))
        }
        // Returns [mantissa, exponent] with the mantissa's magnitude in [0.5, 1): 12 gives [0.75,
        // 4]. Zero, NaN and infinities give exponent 0 and themselves as mantissa.
        value(scope, "frexp", 0) { p, _ ->
            val x = number(p)
            val exponent = if (x == 0.0 || x.isNaN() || x.isInfinite()) 0.0 else logb(x) + 1
            array(listOf(KLJQValue.number(scaled(x, -exponent)), KLJQValue.number(exponent)))
        }
    }

    /**
     * Each time builtin passes the input, and for the format forms the argument value, to
     * KLJQTime.
     */
    private fun time(scope: Scope) {
        value(scope, "mktime", 0) { p, _ -> KLJQTime.mktime(p) }
        value(scope, "gmtime", 0) { p, _ -> KLJQTime.gmtime(p) }
        value(scope, "localtime", 0) { p, _ -> KLJQTime.localtime(p) }
        value(scope, "strftime", 1) { p, input -> KLJQTime.strftime(p, input[0]) }
        value(scope, "strflocaltime", 1) { p, input -> KLJQTime.strflocaltime(p, input[0]) }
        value(scope, "strptime", 1) { p, input -> KLJQTime.strptime(p, input[0]) }
    }

    /**
     * Returns the unbiased binary exponent: 12 gives 3 and 0.5 gives -1. NaN stays NaN, either
     * infinity gives positive infinity and either zero gives negative infinity.
     */
    private fun logb(p: Double): Double {
        if (p.isNaN()) return p
        if (p.isInfinite()) return Double.POSITIVE_INFINITY
        if (p == 0.0) return Double.NEGATIVE_INFINITY
        // Subnormal values are scaled up first so that the exponent can be read.
        if (abs(p) < java.lang.Double.MIN_NORMAL) return Math.getExponent(p * TWO_TO_54).toDouble() - 54
        return Math.getExponent(p).toDouble()
    }

    /**
     * Multiplies left by 2 to the power of p truncated to Int; a NaN p truncates to 0 and leaves
     * left unchanged, and a huge p saturates, so the result overflows to infinity or underflows to
     * zero.
     */
    private fun scaled(left: Double, p: Double): Double {
        return Math.scalb(left, p.toInt())
    }

    /**
     * Rounds toward zero: -2.7 gives -2 and 2.7 gives 2.
     */
    private fun truncation(p: Double): Double {
        return if (p < 0.0) ceil(p) else floor(p)
    }

    private fun number(p: JsonNode): Double {
        if (!p.isNumber) throw JsonQueryTypeException("%s number required", p)
        return p.doubleValue()
    }

    /**
     * Number check used by limit and nth, with its own error message.
     */
    private fun limitOf(p: JsonNode): Double {
        if (!p.isNumber) throw JsonQueryTypeException("%s is not a number", p)
        return p.doubleValue()
    }

    private fun fma(x: Double, y: Double, z: Double): Double {
        if (x.isNaN() || x.isInfinite() || y.isNaN() || y.isInfinite() || z.isNaN() || z.isInfinite()) {
            return x * y + z
        }
        return BigDecimal(x).multiply(BigDecimal(y)).add(BigDecimal(z)).toDouble()
    }

    /**
     * Applies the argument to each value and keeps only its first output; a value whose expression
     * emits nothing is dropped, so map_values(empty) on {"a":1} gives {}. Objects keep their
     * remaining keys, arrays close up, and scalars fail.
     */
    private fun mapValuesCall(call: Call) {
        val p = call.input
        val result: JsonNode = when {
            p.isObject -> {
                val objectValue = ObjectNode(NODES)
                p.fields().forEach { (field, value) ->
                    val mapped = firstValue(call.args[0], call.scope, value)
                    if (mapped != null) objectValue.replace(field, mapped)
                }
                objectValue
            }
            p.isArray -> {
                val arrayValue = ArrayNode(NODES)
                p.forEach { value ->
                    val mapped = firstValue(call.args[0], call.scope, value)
                    if (mapped != null) arrayValue.add(mapped)
                }
                arrayValue
            }
            else -> throw JsonQueryTypeException("Cannot iterate over %s", p)
        }
        call.emit(result)
    }

    private fun walkCall(call: Call) {
        walk(call, call.input) { call.emit(it) }
    }

    /**
     * Rebuilds containers bottom-up: children are walked first, then the argument runs on the
     * rebuilt container and each of its outputs goes to c. In arrays every output of a child is
     * appended, so a child can vanish or expand; in objects a field keeps only its first output
     * and is dropped when there is none. Scalars go straight to the argument.
     */
    private fun walk(call: Call, input: JsonNode, c: (JsonNode) -> Unit) {
        var value = input
        if (input.isObject) {
            val objectValue = ObjectNode(NODES)
            input.fields().forEach { (field, child) ->
                // Only the first result for each field is kept.
                val stop = KLJQStop()
                // A new stop per field lets this catch tell its own exit apart from one thrown for
                // a deeper field, which is rethrown.
                try {
                    walk(call, child) {
                        objectValue.replace(field, it)
                        throw stop
                    }
                } catch (failure: KLJQStop) {
                    if (failure !== stop) throw failure
                }
            }
            value = objectValue
        } else if (input.isArray) {
            val arrayValue = ArrayNode(NODES)
            input.forEach { child ->
                walk(call, child) { arrayValue.add(it) }
            }
            value = arrayValue
        }
        // The argument runs on value together with the call's path, even when value is a newly
        // built node.
        call.each(0, value) { result, _ -> c(result) }
    }

    /**
     * Names of the scope's own functions, except those starting with _ or @, in the key set's
     * order.
     */
    private fun listBuiltinNames(scope: Scope): JsonNode {
        val names = scope.localFunctions.keys
            .filter { it.first() != '_' && it.first() != '@' }
        return names.fold(ArrayNode(NODES)) { array, p ->
            array.add(p)
        }
    }

    private fun sorted(p: List<Keyed>): List<JsonNode> {
        return ordered(p).map { it.value }
    }

    /**
     * minimum true picks the minimum. The strict test keeps the first of equal minimum keys, while for
     * the maximum a later equal key replaces the current one. An empty list gives null.
     */
    private fun extreme(p: List<Keyed>, minimum: Boolean): JsonNode {
        var x = p.firstOrNull() ?: return NULL
        for (i in 1 until p.size) {
            if ((KLJQValue.compare(p[i].key, x.key) < 0) == minimum) x = p[i]
        }
        return x.value
    }

    /**
     * The key is an array of every output of argument 0 for the element, so sort_by(.a, .b) sorts
     * by [.a, .b]; an element for which it emits nothing gets [] as its key.
     */
    private fun keyed(call: Call, type: String): List<Keyed> {
        return array(call.input, type).map { value ->
            val keys = ArrayNode(NODES)
            call.each(0, value) { key, _ -> keys.add(key) }
            Keyed(value, keys)
        }
    }

    /**
     * Sorts by key, then starts a new group whenever a key differs from the current group's key
     * under KLJQValue.compare; groups come out in ascending key order and members in input order.
     */
    private fun groups(p: List<Keyed>): List<List<JsonNode>> {
        val list = mutableListOf<MutableList<JsonNode>>()
        var current: JsonNode? = null
        ordered(p).forEach {
            if (current == null || KLJQValue.compare(current!!, it.key) != 0) {
                current = it.key
                list.add(mutableListOf())
            }
            list.last().add(it.value)
        }
        return list
    }

    // Stable merge sort on the keys.
    private fun ordered(p: List<Keyed>): List<Keyed> {
        // Lists of size 0 or 1 come back as they are, which may be subList views of the caller's
        // list.
        if (p.size < 2) return p
        val left = ordered(p.subList(0, p.size / 2))
        val right = ordered(p.subList(p.size / 2, p.size))
        val result = ArrayList<Keyed>(p.size)
        var leftIndex = 0
        var rightIndex = 0
        while (leftIndex < left.size && rightIndex < right.size) {
            // Ties take the left element, which keeps equal keys in input order.
            if (KLJQValue.compare(left[leftIndex].key, right[rightIndex].key) <= 0) {
                result.add(left[leftIndex++])
            } else {
                result.add(right[rightIndex++])
            }
        }
        while (leftIndex < left.size) result.add(left[leftIndex++])
        while (rightIndex < right.size) result.add(right[rightIndex++])
        return result
    }

    // Stops at the first tested value whose truthiness equals z and returns z; otherwise returns !z.
    private fun quantified(
        z: Boolean,
        elements: ((JsonNode) -> Unit) -> Unit,
        test: (JsonNode, (JsonNode) -> Unit) -> Unit,
    ): Boolean {
        val stop = KLJQStop()
        try {
            elements { value ->
                test(value) { if (KLJQValue.isTrue(it) == z) throw stop }
            }
        } catch (failure: KLJQStop) {
            if (failure !== stop) throw failure
            return z
        }
        return !z
    }

    /**
     * Iterates array elements or object values; scalars and null fail.
     */
    private fun each(p: JsonNode, c: (JsonNode) -> Unit) {
        if (!p.isContainerNode) throw JsonQueryTypeException("Cannot iterate over %s", p)
        p.forEach(c)
    }

    /**
     * For each value of the count argument: a positive count takes that many values, a negative
     * count passes everything through with paths, and zero emits nothing. Counts are not rounded:
     * limit(2.5; f) emits three values, since remaining goes 1.5, 0.5, -0.5 before the stop.
     */
    private fun limitCallValue(call: Call) {
        call.args[0].apply(call.scope, call.input, Output { p ->
            val limit = limitOf(p)
            if (limit > 0.0) {
                take(call, limit) { body -> call.each(1, body = body) }
            } else if (limit < 0.0) {
                call.each(1) { value, path -> call.output.emit(value, path) }
            }
        })
    }

    // Passes an emitter to body that forwards values to the output and ends after the given count.
    private fun take(call: Call, p: Double, body: ((JsonNode, Path?) -> Unit) -> Unit) {
        var remaining = p
        val stop = KLJQStop()
        try {
            body { value, path ->
                remaining -= 1
                call.output.emit(value, path)
                // The stop comes after the emit, so the last counted value is still delivered;
                // with p at 1 the body ends right after its first value.
                if (remaining <= 0.0) throw stop
            }
        } catch (failure: KLJQStop) {
            if (failure !== stop) throw failure
        }
    }

    /**
     * Emits the value at a zero-based position: it counts values from argument 1 and forwards the
     * first whose count exceeds the index, then take stops. nth(1; 10, 20, 30) counts 1, then 2,
     * and emits 20; index 1.5 also yields 20. If the generator ends early, nothing is emitted.
     */
    private fun nthOf(call: Call) {
        call.args[0].apply(call.scope, call.input, Output { p ->
            val index = limitOf(p)
            if (index < 0.0) throw JsonQueryException("nth doesn't support negative indices")
            var current = 0.0
            take(call, 1.0) { body ->
                call.each(1) { value, path ->
                    current += 1.0
                    if (current > index) body(value, path)
                }
            }
        })
    }

    private fun firstOfCall(call: Call) {
        take(call, 1.0) { body -> call.each(0, body = body) }
    }

    /**
     * In test mode only a yes or no answer is built; otherwise each match becomes an object.
     */
    private fun regexMatches(subject: JsonNode, pattern: JsonNode, flags: JsonNode, test: JsonNode): JsonNode {
        if (KLJQValue.isTrue(test)) {
            return bool(matches(subject, pattern, flags, true) != null)
        }
        val result = ArrayNode(NODES)
        for (match in matches(subject, pattern, flags, false)!!) {
            result.add(node(match))
        }
        return result
    }

    private fun regexSubstitute(call: Call) {
        call.args[0].apply(call.scope, call.input, Output { p -> regexSubstituteOne(call, p) })
    }

    private fun regexSubstituteOne(call: Call, p: JsonNode) {
        call.args[2].apply(call.scope, call.input, Output { flags -> substitute(call, p, flags) })
    }

    /**
     * Builds {offset, length, string, captures} with offsets and lengths in code points. For a
     * zero-length capture, string is written before length, so its key order differs; a group that
     * did not match has offset -1 and string null.
     */
    private fun node(match: Match): JsonNode {
        val result = ObjectNode(NODES)
        result.put("offset", match.offset)
        result.put("length", match.length)
        result.put("string", match.text)
        val captures = result.arrayNode()
        result.replace("captures", captures)
        for (capture in match.captures) {
            val captureNode = captures.objectNode()
            captures.add(captureNode)
            captureNode.put("offset", capture.offset)
            if (capture.length == 0) captureNode.put("string", capture.text)
            captureNode.put("length", capture.length)
            if (capture.length != 0) captureNode.put("string", capture.text)
            captureNode.put("name", capture.name)
        }
        return result
    }

    // Offsets are counted in code points; in test mode null means no match.
    private fun matches(subject: JsonNode, regex: JsonNode, flags: JsonNode, test: Boolean): List<Match>? {
        if (!subject.isTextual) {
            throw JsonQueryTypeException("%s cannot be matched, as it is not a string", subject)
        }
        if (!regex.isTextual) {
            throw JsonQueryTypeException("%s cannot be matched, as it is not a string", regex)
        }
        // Options are read first, so a bad flag string fails before the regex is compiled.
        val (regexOptions, global) = options(flags)
        // joni works on UTF-8 bytes, so every position it reports is a byte offset and is
        // converted below.
        val bytes = subject.textValue().toByteArray(Charsets.UTF_8)
        val expression = regex.textValue().toByteArray(Charsets.UTF_8)
        val matches = mutableListOf<Match>()

        fun slice(source: ByteArray, from: Int, to: Int): String = String(source, from, to - from, Charsets.UTF_8)

        try {
            // Compiled with Perl-style syntax over UTF-8 on every call; nothing is cached.
            val pattern = Regex(expression, 0, expression.size, regexOptions, UTF8Encoding.INSTANCE, Syntax.PerlNG)
            val match = pattern.matcher(bytes)
            if (!test) {
                // Slot g holds the name of capture group g, or stays null for an unnamed group;
                // slot 0 stands for the whole match.
                val names = arrayOfNulls<String>(pattern.numberOfCaptures() + 1)
                if (pattern.numberOfNames() > 0) {
                    val iterator = pattern.namedBackrefIterator()
                    while (iterator.hasNext()) {
                        val information = iterator.next()
                        for (capture in information.backRefs) {
                            names[capture] = String(information.name, information.nameP, information.nameEnd - information.nameP, Charsets.UTF_8)
                        }
                    }
                }
                // Maps byte offsets to code point offsets.
                val utf8Offsets = IntArray(bytes.size + 1)
                // Entry i is the number of code points that begin before byte i; continuation
                // bytes of the form 10xxxxxx add nothing. For "aé", bytes 61 C3 A9 give [0, 1, 2,
                // 2].
                for (i in bytes.indices) {
                    utf8Offsets[i + 1] = utf8Offsets[i] + if ((bytes[i].toInt() and 0xC0) != 0x80) 1 else 0
                }
                var from = 0
                // Each search starts at the end of the previous match.
                while (match.search(from, bytes.size, 0) >= 0) {
                    val start = match.begin
                    val end = match.end
                    from = end
                    val region = match.region
                    // Groups 1 and up become captures; with no region there are none.
                    val captures = (1 until (region?.numRegs ?: 1)).map { group: Int ->
                        val groupStart = region!!.getBeg(group)
                        val groupEnd = region.getEnd(group)
                        when {
                            // When the whole match is empty, each capture is reported empty at the
                            // match start, whether or not its group took part.
                            start == end -> Capture(names[group], utf8Offsets[start], 0, "")
                            // A group that did not take part has a negative start and gets offset
                            // -1 and null text.
                            groupStart < 0 -> Capture(names[group], -1, 0, null)
                            else -> Capture(
                                names[group],
                                utf8Offsets[groupStart],
                                utf8Offsets[groupEnd] - utf8Offsets[groupStart],
                                slice(bytes, groupStart, groupEnd)
                            )
                        }
                    }
                    matches.add(
                        Match(
                            offset = utf8Offsets[start],
                            length = utf8Offsets[end] - utf8Offsets[start],
                            text = slice(bytes, start, end),
                            captures = captures,
                        )
                    )
                    // An empty match advances one byte so the next search cannot stop at the same
                    // place again; the loop ends after one match without g, or once the position
                    // passes the end. For "ab", an empty pattern with g matches at 0, 1 and 2.
                    if (start == end) from++
                    if (!global || from > bytes.size) return matches
                }
                return matches
            }
            // Test mode: one search decides, and an empty list, not null, means a match was found.
            if (match.search(0, bytes.size, 0) < 0) {
                return null
            }
            return matches
        } catch (failure: JOniException) {
            throw JsonQueryException("Regex failure: ${failure.message}")
        }
    }

    // Returns the joni option bits and whether matching is global.
    private fun options(p: JsonNode): Pair<Int, Boolean> {
        // A null flag value gives the default option bits and a single match.
        if (p.isNull) return Pair(256, false)
        if (!p.isTextual) throw JsonQueryTypeException("%s is not a string", p)
        var combined = 256
        var global = false
        // Each letter ORs its own bit into the default; g only sets global, letters may repeat,
        // and any other letter fails with the whole flag string in the message.
        for (c in p.textValue()) {
            when (c) {
                'g' -> global = true
                'i' -> combined = combined or 1
                'x' -> combined = combined or 2
                's' -> combined = combined or 8
                'm' -> combined = combined or 4
                'n' -> combined = combined or 0x20
                'p' -> combined = combined or 0xC
                'l' -> combined = combined or 0x10
                else -> throw JsonQueryException("${p.textValue()} is not a valid modifier string")
            }
        }
        return Pair(combined, global)
    }

    /**
     * Builds one output string per output of the replacement, which runs with an object of named
     * captures as input. For each match, the text since the previous match goes into every builder
     * the replacement fills, followed by the replacement text. "abc" with sub("b"; "X", "Y") gives
     * "aX" and "aY", and appending the rest "c" gives "aXc" and "aYc".
     */
    private fun substitute(call: Call, regex: JsonNode, flags: JsonNode) {
        val input = call.input
        val parts = ArrayList<StringBuilder?>()
        val matches = matches(input, regex, flags, false)!!
        val source = input.textValue()
        // textOffset is a code point position as in Match, textUtf8Offset the matching String
        // index; offsetByCodePoints converts between them, stepping over surrogate pairs whole.
        var textOffset = 0
        var textUtf8Offset = 0
        matches.forEach { match ->
            val offset = source.offsetByCodePoints(textUtf8Offset, match.offset - textOffset)
            val value = source.substring(textUtf8Offset, offset)
            val captures = ObjectNode(NODES)
            // Only named groups appear; a named group that did not match maps to null.
            for (capture in match.captures) {
                val name = capture.name
                if (name != null) captures.put(name, capture.text)
            }
            var partIndex = 0
            call.each(1, captures) { part, _ ->
                if (!part.isTextual && !part.isNull) {
                    throw JsonQueryTypeException("%s and %s cannot be added", text(value), part)
                }
                while (parts.size <= partIndex) {
                    parts.add(null)
                }
                val builder = parts[partIndex] ?: StringBuilder().also { parts[partIndex] = it }
                builder.append(value)
                if (part.isTextual) builder.append(part.textValue())
                partIndex++
            }
            textUtf8Offset = source.offsetByCodePoints(offset, match.length)
            textOffset = match.offset + match.length
        }
        // No builder exists when nothing matched or the replacement never emitted, and then the
        // input is emitted unchanged.
        if (parts.isEmpty()) {
            call.emit(input)
            return
        }
        val rest = source.substring(textUtf8Offset)
        for (part in parts) {
            call.emit(text((part ?: StringBuilder()).append(rest).toString()))
        }
    }

    /**
     * Formats an array as one row: text cells go through c, null and NaN become empty cells,
     * nested arrays or objects fail, and booleans and other numbers are written as JSON. [1, "a",
     * null] as csv gives 1,"a",.
     */
    private fun row(p: JsonNode, type: String, separator: String, c: (String) -> String): String {
        if (!p.isArray) throw JsonQueryTypeException("%s cannot be $type-formatted, only an array can be", p)
        return p.joinToString(separator) { cell ->
            when {
                cell.isTextual -> c(cell.textValue())
                cell.isNull || cell.isNumber && cell.doubleValue().isNaN() -> ""
                cell.isContainerNode -> throw JsonQueryTypeException("%s is not valid in a $type row", cell)
                else -> KLJQValue.dump(cell)
            }
        }
    }

    /**
     * Escapes char by char the text form KLJQValue.text gives, so a non-string is converted first
     * and then escaped.
     */
    private fun htmlEscape(p: JsonNode): String {
        return KLJQValue.text(p).map {
            HTML[it] ?: it.toString()
        }.joinToString("")
    }

    /**
     * Percent-encodes each UTF-8 byte except ASCII letters, digits and -_.~. A byte above 0x7F is
     * negative as Byte and becomes a char outside those ranges, so it is always encoded: é becomes
     * %C3%A9.
     */
    private fun uriEncode(p: JsonNode): String {
        return KLJQValue.text(p).toByteArray(Charsets.UTF_8).map { byte ->
            val c = byte.toInt().toChar()
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9' || c in "-_.~") c.toString()
            else "%" + String.format(Locale.ROOT, "%02X", byte.toInt() and 0xFF)
        }.joinToString("")
    }

    private fun csvRow(p: JsonNode): String {
        return row(p, "csv", ",") { csvQuote(it) }
    }

    /**
     * Always quotes and doubles each inner quote: a"b becomes "a""b".
     */
    private fun csvQuote(p: String): String {
        return "\"${p.replace("\"", "\"\"")}\""
    }

    private fun tsvRow(p: JsonNode): String {
        return row(p, "tsv", "\t") { tsvEscape(it) }
    }

    /**
     * Backslashes are escaped first; doing it later would double the backslashes just added for
     * tab, newline and carriage return.
     */
    private fun tsvEscape(p: String): String {
        return p.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r")
    }

    private fun shellFormat(p: JsonNode): String {
        return when {
            p.isTextual -> "'${p.textValue().replace("'", "'\\''")}'"
            p.isContainerNode -> throw JsonQueryTypeException("%s can not be escaped for shell", p)
            else -> KLJQValue.dump(p)
        }
    }

    private fun base64Encode(p: JsonNode): String {
        return Base64.getEncoder().encodeToString(KLJQValue.text(p).toByteArray(Charsets.UTF_8))
    }

    /**
     * Accepts unpadded input: trailing = signs are removed, and a single leftover character, which
     * cannot hold a whole byte, is dropped before decoding. "YQ" and "YQ==" both give "a". Bytes
     * are read as UTF-8.
     */
    private fun base64Decode(p: JsonNode): String {
        val text = KLJQValue.text(p).trimEnd('=')
        val padded = if (text.length % 4 == 1) text.dropLast(1) else text
        val bytes = try {
            Base64.getDecoder().decode(padded)
        } catch (failure: IllegalArgumentException) {
            throw JsonQueryTypeException("%s is not valid base64 data", p)
        }
        // Non-empty input that decodes to no bytes, such as a lone character, is rejected.
        if (bytes.isEmpty() && text.isNotEmpty()) {
            throw JsonQueryTypeException("%s is not valid base64 data", p)
        }
        return String(bytes, Charsets.UTF_8)
    }

    private fun mapAscii(p: JsonNode, original: CharRange, shift: Int): JsonNode {
        if (!p.isTextual) throw JsonQueryTypeException("%s cannot be exploded", p)
        // Only chars in the range are shifted by shift, which is 32 or -32.
        return text(p.textValue().map { if (it in original) it + shift else it }.joinToString(""))
    }

    /**
     * Numbers are truncated to Int; negatives, values from 0x110000 up and surrogate code points
     * become U+FFFD, so [104, 55296] gives "h" followed by U+FFFD.
     */
    private fun implode(p: JsonNode): JsonNode {
        if (!p.isArray) throw JsonQueryTypeException("%s cannot be imploded", p)
        val builder = StringBuilder()
        for (value in p) {
            if (!value.isNumber) throw JsonQueryException("Unicode codepoint must be numeric")
            var number = value.doubleValue().toInt()
            if (number < 0 || number >= 0x110000 || number in 0xD800..0xDFFF) number = 0xFFFD
            builder.appendCodePoint(number)
        }
        return text(builder.toString())
    }

    /**
     * Iterates array elements or object values. Null elements add nothing but still get a
     * separator, other scalars add their text form, and containers fail: ["a", null, "b"] joined
     * with "-" gives "a--b". The separator is checked only from the second element on, so a
     * one-element input accepts any separator.
     */
    private fun join(p: JsonNode, separator: JsonNode): JsonNode {
        if (!p.isContainerNode) throw JsonQueryTypeException("Cannot iterate over %s", p)
        return text(p.foldIndexed(StringBuilder()) { index: Int, builder, element ->
            if (index > 0) {
                if (!separator.isTextual && !separator.isNull) throw JsonQueryTypeException("%s and %s cannot be added", text(builder.toString()), separator)
                if (separator.isTextual) builder.append(separator.textValue())
            }
            if (!element.isNull) {
                if (element.isContainerNode) throw JsonQueryTypeException("%s and %s cannot be added", text(builder.toString()), element)
                builder.append(KLJQValue.text(element))
            }
            builder
        }.toString())
    }

    // For strings the indices are byte offsets in UTF-8.
    private fun indices(p: JsonNode, p1: JsonNode): JsonNode {
        val result = ArrayNode(NODES)
        // Null input gives null rather than an empty array.
        if (p.isNull) return NULL
        if (p.isTextual && p1.isTextual) {
            val source = p.textValue()
            val search = p1.textValue()
            var offset = 0
            var utf8Offset = 0
            // Searching restarts one char after each hit, so overlapping hits count: "aaa" indices
            // "aa" gives [0, 1]. An empty search string finds nothing.
            var after = if (search.isEmpty()) -1 else source.indexOf(search)
            while (after >= 0) {
                // offset grows by the UTF-8 size of the text between the previous hit and this
                // one, so it stays a byte offset: in "aéa" the second "a" is at 3.
                val part = source.substring(utf8Offset, after)
                offset += part.toByteArray(Charsets.UTF_8).size
                result.add(offset)
                val next = source.indexOf(search, after + 1)
                utf8Offset = after
                after = next
            }
        } else if (p.isArray && p1.isArray) {
            // Finds every start where the whole sub-array matches under KLJQValue.compare; an
            // empty or longer sub-array gives [].
            val limit = p.size() - p1.size()
            if (limit >= 0 && !p1.isEmpty) {
                for (offset in 0..limit) {
                    if ((0 until p1.size()).all { index -> KLJQValue.compare(p[offset + index], p1[index]) == 0 }) result.add(offset)
                }
            }
        } else if (p.isArray) {
            // A non-array search value in an array gives the positions of equal elements.
            var index = 0
            p.forEach { value ->
                if (KLJQValue.compare(value, p1) == 0) result.add(index)
                index++
            }
        } else if (p.isObject && p1.isTextual) {
            // An object with a text key gives that field's value, or null when it is absent.
            return p[p1.textValue()] ?: NULL
        } else {
            throw JsonQueryTypeException("Cannot determine indices of %s in %s", p1, p)
        }
        return result
    }

    /**
     * p[0] is null for an empty array or a non-array, and that becomes a JSON null.
     */
    private fun firstOf(p: JsonNode): JsonNode {
        return p[0] ?: NULL
    }

    private fun lastOf(p: JsonNode): JsonNode {
        // For an empty array the index is -1, which finds nothing, so the result is null.
        return p[p.size() - 1] ?: NULL
    }

    /**
     * Pairs an element with the key it is ordered by; for sort, unique, min and max both are the
     * same node.
     */
    class Keyed(val value: JsonNode, val key: JsonNode)

    /**
     * Offset and length are in code points; a group that did not match has offset -1 and null
     * text, and name is null for an unnamed group.
     */
    class Capture(val name: String?, val offset: Int, val length: Int, val text: String?)

    /**
     * Offset and length of the whole match in code points, with its text and one capture per
     * group.
     */
    class Match(val offset: Int, val length: Int, val text: String, val captures: List<Capture>)

    /**
     * 2 to the 54th; multiplying a subnormal by it gives a normal value, and logb then subtracts
     * 54 from that value's exponent.
     */
    private const val TWO_TO_54: Double = 18_014_398_509_481_984.0

    private val HTML: Map<Char, String> = mapOf(
        '<' to "&lt;", '>' to "&gt;", '&' to "&amp;", '\'' to "&apos;", '"' to "&quot;",
    )

    /**
     * Bundles what a generator-style builtin receives, as registered by call.
     */
    class Call(val scope: Scope, val args: List<Expression>, val input: JsonNode, val path: Path?, val output: PathOutput) {
        // Emits with a null path, so values emitted this way carry no path.
        fun emit(p: JsonNode) {
            output.emit(p, null)
        }

        // Evaluates argument index against on (the input by default), passing the call path along so
        // body receives each value with its path.
        fun each(index: Int, on: JsonNode = input, body: (JsonNode, Path?) -> Unit) {
            args[index].apply(scope, on, path, PathOutput { value, next -> body(value, next) }, false)
        }
    }
}
