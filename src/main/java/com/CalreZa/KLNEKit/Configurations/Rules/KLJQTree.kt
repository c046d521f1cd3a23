/*
 * Validates and rewrites a parsed jackson-jq expression tree before it runs against the root
 * Scope. checked first hoists leading `def ...;` groups out of operands, tuples and pipes. It then
 * walks the tree depth-first with a chain of Names levels, throwing JsonQueryException for module
 * imports and for functions, variables or labels that are neither in an enclosing level nor in the
 * root Scope. On the way back up, every visited node passes through corrected, which swaps several
 * library nodes for KLJQ classes. All reads and writes of the library's private node fields use
 * reflection, with field lists cached per class in a map shared by every instance.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import net.thisptr.jackson.jq.Expression
import net.thisptr.jackson.jq.Scope
import net.thisptr.jackson.jq.Versions
import net.thisptr.jackson.jq.exception.JsonQueryException
import net.thisptr.jackson.jq.internal.misc.Pair
import net.thisptr.jackson.jq.internal.operators.BinaryOperator
import net.thisptr.jackson.jq.internal.tree.AssignPipeComponent
import net.thisptr.jackson.jq.internal.tree.BreakExpression
import net.thisptr.jackson.jq.internal.tree.ForeachExpression
import net.thisptr.jackson.jq.internal.tree.FormattingFilter
import net.thisptr.jackson.jq.internal.tree.FunctionCall
import net.thisptr.jackson.jq.internal.tree.FunctionDefinition
import net.thisptr.jackson.jq.internal.tree.LabelPipeComponent
import net.thisptr.jackson.jq.internal.tree.NegativeExpression
import net.thisptr.jackson.jq.internal.tree.PipeComponent
import net.thisptr.jackson.jq.internal.tree.PipedQuery
import net.thisptr.jackson.jq.internal.tree.ReduceExpression
import net.thisptr.jackson.jq.internal.tree.SemicolonOperator
import net.thisptr.jackson.jq.internal.tree.StringInterpolation
import net.thisptr.jackson.jq.internal.tree.TopLevelExpression
import net.thisptr.jackson.jq.internal.tree.TransformPipeComponent
import net.thisptr.jackson.jq.internal.tree.TryCatch
import net.thisptr.jackson.jq.internal.tree.Tuple
import net.thisptr.jackson.jq.internal.tree.VariableAccess
import net.thisptr.jackson.jq.internal.tree.VariableKeyFieldConstruction
import net.thisptr.jackson.jq.internal.tree.binaryop.BinaryOperatorExpression
import net.thisptr.jackson.jq.internal.tree.binaryop.assignment.Assignment
import net.thisptr.jackson.jq.internal.tree.binaryop.assignment.ComplexAlternativeAssignment
import net.thisptr.jackson.jq.internal.tree.binaryop.assignment.ComplexAssignment
import net.thisptr.jackson.jq.internal.tree.binaryop.assignment.UpdateAssignment
import net.thisptr.jackson.jq.internal.tree.fieldaccess.BracketFieldAccess
import net.thisptr.jackson.jq.internal.tree.matcher.PatternMatcher
import net.thisptr.jackson.jq.internal.tree.matcher.matchers.ObjectMatcher
import net.thisptr.jackson.jq.internal.tree.matcher.matchers.ValueMatcher

/**
 * root supplies the functions and variables defined outside the program and is only read, through
 * getFunction and getValueWithPath.
 */
internal class KLJQTree(private val root: Scope) {
    private companion object {
        const val TREE = "net.thisptr.jackson.jq.internal.tree."
        /**
         * Field lists per node class, filled lazily by fieldsOf; a ConcurrentHashMap so that
         * concurrent fills of this shared cache stay consistent.
         */
        val FIELDS = ConcurrentHashMap<Class<*>, List<Field>>()
    }

    /**
     * One lexical level: names declared here plus a link to the enclosing level; each lookup walks
     * outward until a level matches, or returns false when the chain ends.
     */
    class Names(
        private val outer: Names? = null,
        private val functions: Set<String> = setOf(),
        private val variables: Set<String> = setOf(),
        private val labels: Set<String> = setOf(),
    ) {
        /**
         * Function keys resolved at this level, so a definition can ask afterwards which of its
         * own parameters were called.
         */
        private val called = HashSet<String>()

        /**
         * key is name/arity. Only the innermost level holding the key records the call and outer
         * levels are not consulted, so an inner definition shadows an outer one with the same key.
         */
        fun callsFunction(key: String): Boolean {
            return if (functions.contains(key)) {
                called.add(key)
                true
            } else {
                outer?.callsFunction(key) ?: false
            }
        }

        fun hasLabel(name: String): Boolean {
            return labels.contains(name) || outer?.hasLabel(name) ?: false
        }

        fun hasVariable(name: String): Boolean {
            return variables.contains(name) || outer?.hasVariable(name) ?: false
        }

        fun wasCalled(key: String): Boolean {
            return called.contains(key)
        }
    }

    /**
     * Hoisting must come first, because visiting scopes definitions by their place in
     * SemicolonOperator lists: `(def f: 1; f) + f` becomes `def f: 1; (f + f)`, and the second
     * call then resolves.
     */
    fun checked(expression: Expression): Expression {
        return visit(hoisted(expression), Names()) as Expression
    }

    // Moves leading function definitions out of operands so that they enclose the whole expression.
    private fun hoisted(o: Any): Any {
        // Children are hoisted first, so a nested operand already has its definitions raised to
        // its top when this node looks at it.
        mapFields(o, ::hoisted)
        // For a binary operator whose lhs is `defs; e`, the operator node keeps e as its lhs and
        // is placed after the definitions, giving `defs; (e op rhs)`; a tuple is handled the same
        // way through its first element only.
        return when (o) {
            is BinaryOperatorExpression -> lifted(o.get("lhs")) {
                set(o, "lhs", it)
                o
            } ?: o
            is Tuple -> lifted(o.qs.first()) {
                Tuple(listOf(it) + o.qs.drop(1))
            } ?: o
            is PipedQuery -> hoistedPipe(o.get<List<PipeComponent>>("components")) ?: o
            else -> o
        }
    }

    /**
     * Only the first component whose expression is `defs; e` is handled, e.g. `a | (def f: 1; f) |
     * b` becomes `a | (def f: 1; f | b)`; null means no component qualified.
     */
    private fun hoistedPipe(list: List<PipeComponent>): Expression? {
        var number = 0
        for (component in list) {
            number += 1
            // rest holds the components after the current one, which end up inside the
            // definitions' scope.
            val rest = list.drop(number)
            val first = when (component) {
                is TransformPipeComponent -> lifted(component.expr) {
                    // With nothing after it, the component reduces to a bare `defs; e` instead of
                    // a one-item pipe.
                    if (rest.isEmpty()) it else PipedQuery(listOf(TransformPipeComponent(it)) + rest)
                }
                is AssignPipeComponent -> lifted(component.expr) {
                    // The pattern is kept, so `(defs; e) as $x | rest` becomes `defs; (e as $x |
                    // rest)` and rest still sees $x.
                    PipedQuery(listOf(AssignPipeComponent(it, component.matcher)) + rest)
                }
                else -> null
            } ?: continue
            val head = list.take(number - 1)
            // head holds the components before the match; they stay outside and feed the rebuilt
            // tail as their last component.
            return if (head.isEmpty()) first else PipedQuery(head + TransformPipeComponent(first))
        }
        return null
    }

    // Collects the variable names a pattern binds.
    private fun bound(o: Any): Set<String> {
        // A single-variable pattern binds just its own name.
        if (o is ValueMatcher) {
            return setOf(o.get<String>("name"))
        }
        val target = HashSet<String>()
        // Array and object patterns list sub-matchers, whose bindings are gathered recursively.
        for (item in o.get<List<Any>>("matchers")) {
            if (item is ObjectMatcher.FieldMatcher) {
                // A field written with a dollar binds the field name itself, stored with quote
                // characters at its ends that are trimmed here; its nested pattern, if any, binds
                // further names.
                if (item.get<Boolean>("dollar")) target.add(item.get<Any>("name").toString().trim('\u0022'))
                item.find("matcher")?.let { target.addAll(bound(it)) }
                continue
            }
            target.addAll(bound(item))
        }
        return target
    }

    // Replaces library nodes with the checked variants used by this package.
    private fun corrected(o: Any): Any {
        // Runs on each visited node after its children, so replacements happen bottom-up and the
        // returned object takes the node's place in its parent's field.
        return if (o is UpdateAssignment) {
            // Update assignments are rebuilt as KLJQUpdate; the other assignment kinds keep their
            // node and only get their lhs wrapped in KLJQWritablePaths.
            KLJQUpdate(KLJQWritablePaths(o.get<Expression>("lhs")), o.get<Expression>("rhs"))
        } else if (o is Assignment || o is ComplexAlternativeAssignment) {
            @Suppress("NAME_SHADOWING")
            val o = o as BinaryOperatorExpression
            o.apply { set(this, "lhs", KLJQWritablePaths(o.get<Expression>("lhs"))) }
        } else if (o is ComplexAssignment) {
            // This kind also holds an operator, which is wrapped by KLJQOperator.over besides the
            // lhs.
            o.apply {
                set(this, "lhs", KLJQWritablePaths(o.get<Expression>("lhs")))
                set(this, "operator", KLJQOperator.over(o.get<BinaryOperator>("operator")))
            }
        } else if (o is NegativeExpression) {
            KLJQNegation(o.get("value"))
        } else if (o is TryCatch) {
            // catchExpr may be absent, so find is used and null is passed on.
            KLJQTry(o.get("tryExpr"), o.find("catchExpr") as Expression?)
        } else if (o is BracketFieldAccess) {
            o.apply {
                // Only a single index gets KLJQIndex; a range slice keeps its start expression as
                // it is.
                if (!o.get<Boolean>("isRange")) {
                    set(this, "startExpr", KLJQIndex(o.get("startExpr")))
                }
            }
        } else if (o is StringInterpolation) {
            o.apply {
                if (o.find("formatter") == null) {
                    set(this, "formatter", FormattingFilter("text", Versions.JQ_1_7))
                }
            }
        } else {
            // Any other node holding a BinaryOperator in a field named operator gets it wrapped in
            // place; nodes without one come back unchanged.
            o.apply {
                find("operator")?.run {
                    if (this is BinaryOperator) {
                        set(o, "operator", KLJQOperator.over(this))
                    }
                }
            }
        }
    }

    private fun field(o: Any, s: String): Field? {
        // The first match wins, and fieldsOf lists subclass fields before superclass fields, so a
        // subclass field hides a same-named one further up.
        return fieldsOf(o::class.java).find { it.name == s }
    }

    // Instance fields of the class and its superclasses, made accessible and cached per class.
    private fun fieldsOf(c: Class<*>): List<Field> {
        // On a cache miss the list is built from the class up through each superclass, skipping
        // static fields and those declared by Object.
        return FIELDS[c] ?: generateSequence(c) { it.superclass }.flatMap {
            it.declaredFields.asSequence()
        }.filter {
            !(Modifier.isStatic(it.modifiers) || it.declaringClass === Any::class.java)
        }.onEach {
            it.isAccessible = true
        }.toList().let {
            // If a list was stored meanwhile, putIfAbsent returns that one and it is used instead
            // of the freshly built list.
            FIELDS.putIfAbsent(c, it) ?: it
        }
    }

    private fun Any.find(s: String): Any? {
        // Null both when the node has no such field and when the field holds null.
        return field(this, s)?.get(this)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.get(s: String): T {
        // Unlike find, both a missing field and a null value throw IllegalStateException, so
        // callers use find for optional children.
        return (find(s) ?: error("${this::class.java.name} has no $s")) as T
    }

    /**
     * Lookup key for a definition, e.g. `def f(a; $b): ...` gives f/2, built the same way visit
     * builds keys for calls.
     */
    private fun keyOf(definition: FunctionDefinition): String {
        val name = definition.get<Any>("fname")
        val number = definition.get<List<*>>("args").size
        return "$name/$number"
    }

    // For `defs; expr` made only of definitions before the last expression, rebuilds it with expr transformed.
    private fun lifted(o: Any?, transform: (Expression) -> Expression): Expression? {
        val semicolon = o as? SemicolonOperator
        return if (semicolon != null) {
            val expressions = semicolon.get<List<Expression>>("qs")
            // A one-item semicolon has nothing to lift, and any non-definition before the last
            // item gives null so the caller keeps its node.
            if (expressions.size >= 2) {
                val list = expressions.dropLast(1)
                if (list.any { it !is FunctionDefinition }) null
                else SemicolonOperator(list + transform(expressions.last()))
            } else null
        } else null
    }

    private fun mapFields(o: Any, transform: (Any) -> Any?) {
        for (field in fieldsOf(o::class.java)) {
            // Null fields are skipped, and a field is written back only when the mapped value is a
            // different object.
            val value = field[o] ?: continue
            val mapped = mapped(value, transform)
            if (mapped !== value) {
                field[o] = mapped
            }
        }
    }

    /**
     * Lists and Pairs are descended into; only classes from jackson-jq's internal tree package,
     * enums excluded, reach transform, so strings, operators and KLJQ replacement nodes come back
     * as they are.
     */
    private fun mapped(o: Any, transform: (Any) -> Any?): Any? {
        return when (o) {
            is List<*> -> {
                val copy = ArrayList<Any?>(o.size)
                for (item in o) {
                    copy.add(if (item == null) null else mapped(item, transform))
                }
                // The original list is kept when every item came back identical, which lets
                // mapFields skip the write; otherwise the copy replaces it.
                if (o.indices.all { copy[it] === o[it] }) o else ArrayList<Any?>(copy)
            }
            is Pair<*, *> -> {
                // Null sides stay null and are not passed to transform.
                val left = if (o._1 == null) null else mapped(o._1!!, transform)
                val right = if (o._2 == null) null else mapped(o._2!!, transform)
                if (left === o._1 && right === o._2) o else Pair.of(left, right)
            }
            else -> if (
                o::class.java.name.startsWith("net.thisptr.jackson.jq.internal.tree.") &&
                !o::class.java.isEnum) {
                transform(o)
            } else {
                o
            }
        }
    }

    /**
     * Visits every child node of o under the same names and stores any replacements back into o.
     */
    private fun replaceFields(o: Any, names: Names) {
        mapFields(o) {
            visit(it, names)
        }
    }

    private fun requireVariable(s: String, names: Names) {
        // A variable counts as defined when an enclosing level binds it or the root Scope has a
        // value for it; otherwise the message reads like `$x is not defined`.
        if (!names.hasVariable(s) && root.getValueWithPath(s) == null) {
            throw JsonQueryException("$$s is not defined")
        }
    }

    private fun visit(o: Any, names: Names): Any {
        // Branches for nodes that open scopes or name something visit their own children; every
        // node then passes through corrected.
        if (o is TopLevelExpression) {
            if (o.get<Collection<*>>("imports").isNotEmpty()) {
                throw JsonQueryException("a program cannot import modules")
            }
            replaceFields(o, names)
        } else if (o is SemicolonOperator) {
            set(o, "qs", visitInOrder(o.get<List<Any>>("qs"), names))
        } else if (o is FunctionDefinition) {
            visitDefinition(o, names)
        } else if (o is PipedQuery) {
            set(o, "components", visitPipe(o.get<List<PipeComponent>>("components"), names))
        } else if (o is ReduceExpression) {
            visitFold(o, names, listOf("reduceExpr"))
        } else if (o is ForeachExpression) {
            visitFold(o, names, listOf("updateExpr", "extractExpr"))
        } else if (o is FunctionCall) {
            val name = o.get<String>("name")
            // callsFunction runs first so a call to a local definition is recorded for
            // visitDefinition; the root Scope is asked only when no level holds the key.
            val key = "$name/${o.get<List<*>>("args").size}"
            // Module-qualified calls are rejected before any lookup.
            if (o.find("moduleName") != null) {
                throw JsonQueryException("$o: a program cannot import modules")
            } else if (!names.callsFunction(key) && root.getFunction(name, o.get<List<*>>("args").size) == null) {
                throw JsonQueryException("$key is not defined")
            }
            // Arguments are then visited under the same names.
            replaceFields(o, names)
        } else if (o is VariableAccess) {
            if (o.find("moduleName") != null) {
                throw JsonQueryException("$o is not defined")
            }
            requireVariable(o.get("name"), names)
        } else if (o is VariableKeyFieldConstruction) {
            // The `{$x}` shorthand reads the variable too, so it is checked the same way; its
            // fields are not visited further.
            requireVariable(o.get("name"), names)
        } else if (o is BreakExpression) {
            val label = o.get<String>("name")
            // A break needs a label introduced by an earlier `label` pipe component; the message
            // names it as `$*label-name`.
            if (!names.hasLabel(label)) {
                throw JsonQueryException("$*label-$label is not defined")
            }
        } else {
            replaceFields(o, names)
        }
        return corrected(o)
    }

    // Parameters are callable as name/0; $name parameters are also variables, and get a
    // name/0 definition in the body when called that way.
    private fun visitDefinition(definition: FunctionDefinition, names: Names) {
        // For `def f(g; $x): ...`, functions becomes {g/0, x/0} and variables becomes {x}.
        val arguments = definition.get<List<String>>("args")
        val variables = arguments.filter { it.startsWith("$") }.map { it.substring(1) }
        val functions = arguments.map { it.removePrefix("$") + "/0" }.toSet()
        // The definition's own key sits one level outside the parameters, so the body can recurse
        // while a parameter of the same key shadows it.
        val outer = Names(names, setOf(keyOf(definition)))
        val scope = Names(outer, functions, variables.toSet())
        var expression = visit(definition.get("body"), scope) as Expression
        // Only $-parameters called as name/0 in this body and not shadowed deeper get a
        // definition, e.g. `def f($x): x + 1` ends with body `def x: $x; x + 1`.
        val list = variables.filter { scope.wasCalled("$it/0") }.map {
            FunctionDefinition(it, emptyList(), VariableAccess(null, it))
        }
        if (list.isNotEmpty()) {
            expression = SemicolonOperator(list + expression)
        }
        set(definition, "body", expression)
    }

    /**
     * Handles reduce and foreach: the pattern's bindings are visible in the pattern itself and in
     * the fields named in list, but not in the source or initial expressions.
     */
    private fun visitFold(o: Any, names: Names, list: List<String>) {
        val matcher = o.get<PatternMatcher>("matcher")
        val parent = Names(names, variables = bound(matcher))
        replaceFields(matcher, parent)
        // iterExpr and initExpr resolve against the outer names, where the pattern's variables are
        // not yet bound.
        for (s in listOf("iterExpr", "initExpr")) {
            set(o, s, visit(o.get(s), names))
        }
        for (s in list) {
            // find lets an absent field, such as a foreach without an extract expression, be
            // skipped.
            o.find(s)?.let {
                set(o, s, visit(it, parent))
            }
        }
    }

    /**
     * Each definition adds a level holding its key before it is visited, so it sees itself and
     * earlier siblings and every later item sees it; in `def f: 1; def g: f; g`, g's body resolves
     * f/0 and the final g resolves g/0.
     */
    private fun visitInOrder(list: List<Any>, names: Names): List<Any?> {
        val result = ArrayList<Any?>(list.size)
        var scope = names
        for (o in list) {
            if (o is FunctionDefinition) {
                scope = Names(scope, setOf(keyOf(o)))
            }
            result.add(visit(o, scope))
        }
        return result
    }

    /**
     * Bindings flow left to right: `e as $x` and `label $l` are visible only to later components,
     * while the assignment's own expr is visited in the scope before it.
     */
    private fun visitPipe(list: List<PipeComponent>, names: Names): List<Any?> {
        val result = ArrayList<Any?>(list.size)
        var current = names
        for (component in list) {
            val scope = when (component) {
                is AssignPipeComponent -> Names(current, variables = bound(component.matcher))
                is LabelPipeComponent -> Names(current, labels = setOf(component.name))
                else -> current
            }
            if (component is AssignPipeComponent) {
                set(component, "expr", visit(component.expr, current))
                // The pattern is visited with its own bindings in scope.
                replaceFields(component.matcher, scope)
            } else {
                replaceFields(component, current)
            }
            result.add(component)
            // The next component inherits this component's scope.
            current = scope
        }
        return result
    }

    /**
     * Writes private library fields through the accessible Field; a missing field throws
     * IllegalStateException.
     */
    private fun set(o: Any, s: String, value: Any?) {
        (field(o, s) ?: error("${o::class.java.name} has no $s")).set(o, value)
    }
}
