/*
 * Collects standalone helpers that share no state: cancelling a named unit of work together with
 * everything that depends on it, rejecting unbounded scroll constraints, and turning motion-easing
 * theme attributes into interpolators. The work cancellation first walks the dependency graph and
 * updates each stored entry, and only then touches the processor and schedulers. The easing
 * helpers build on one another: resolveInterpolatorAttribute uses isFunctionCall to pick a format
 * and parseControlPoint to check each bezier value.
 */
package app.util2

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Path
import android.util.TypedValue
import android.view.animation.AnimationUtils
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import java.util.regex.Pattern

/**
 * Processes the named work and every work reachable through dependencyDao.w. Each visited name
 * whose state is not 3 or 4 gets the compiled statement run with the name bound to parameter 1.
 * Afterwards, only the original name is handed to the processor and to each scheduler.
 */
fun cancelWorkByName(workManager: b6.t_2, name: String) {

    val workDatabase: WorkDatabase = workManager.c

    val workSpecDao = workDatabase.u()

    val dependencyDao = workDatabase.f()

    // Walk the work and everything depending on it
    val stack = mutableListOf(name)

    // There is no visited set, so a name reachable through two dependents is popped and processed
    // twice.
    while (!stack.isEmpty()) {

        val current = stack.removeLast()

        val state = workSpecDao.k(current)

        // Entries with state 3 or 4 are left untouched, but their dependents are still pushed
        // below.
        if (state != 3 && state != 4) {

            // Update the stored state inside a transaction
            val database: WorkDatabase = workSpecDao.a as WorkDatabase_Impl

            database.b()

            val statement: m5.o_2 = workSpecDao.e as j6.h_2

            val compiled = statement.a()

            compiled.g(1, current)

            // Both finally blocks are nested, so database.k runs after a failed execution and
            // statement.d then always gets the compiled statement back.
            try {

                database.c()

                try {

                    compiled.a()

                    database.p()

                } finally {

                    database.k()

                }

            } finally {

                statement.d(compiled)

            }

        }

        stack.addAll(dependencyDao.w(current))

    }

    val processor = workManager.f

    // Adding the name to processor.i and calling processor.b both happen under the processor.k
    // lock, so they run as one step.
    val removed = synchronized(processor.k) {

        a6.a0_2.c()

        processor.i.add(name)

        processor.b(name)

    }

    b6.e_2.d(removed, 1)

    for (scheduler in workManager.e) {

        scheduler.d(name)

    }

}

/**
 * Only one axis is checked. Vertical compares b3.a_2.g with Int.MAX_VALUE, and any other
 * orientation compares b3.a_2.h, each passing its own message to y.a_2.c.
 */
fun verifyScrollConstraints(constraints: Long, orientation: w.v0_2) {
    if (orientation == w.v0_2.Vertical) {
        if (b3.a_2.g(constraints) == Int.MAX_VALUE) {
            val msg = "Vertically scrollable component was measured with an infinity maximum height constraints, which is disallowed. One of the common reasons is nesting layouts like LazyColumn and Column(Modifier.verticalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyColumn scope. There could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container."
            y.a_2.c(msg)
        }
        return
    }
    if (b3.a_2.h(constraints) == Int.MAX_VALUE) {
        val msg2 = "Horizontally scrollable component was measured with an infinity maximum width constraints, which is disallowed. One of the common reasons is nesting layouts like LazyRow and Row(Modifier.horizontalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyRow scope. There could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container."
        y.a_2.c(msg2)
    }
}

/**
 * The bounds are inclusive, so "0" and "1" pass and "1.5" throws. A non-numeric part fails earlier
 * in toFloat.
 */
fun parseControlPoint(index: Int, parts: Array<String>): Float {
    val value = parts[index].toFloat()
    if (value < 0.0f || value > 1.0f) {
        throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: " + value)
    }
    return value
}

/**
 * "path(M0,0)" matches "path", but "path" alone or "path(x" does not.
 */
fun isFunctionCall(value: String, functionName: String): Boolean {
    return value.startsWith(functionName + "(") && value.endsWith(")")
}

fun resolveIntAttribute(context: Context, attr: Int, defaultValue: Int): Int {
    val value = b9.w7_2.c(context, attr)
    // Only decimal integers count. A hex-typed integer or an unresolved attribute falls back to
    // defaultValue.
    if (value != null && value.type == TypedValue.TYPE_INT_DEC) {
        return value.data
    }
    return defaultValue
}

fun resolveInterpolatorAttribute(context: Context, attr: Int, defaultInterpolator: TimeInterpolator): TimeInterpolator {
    val value = TypedValue()
    if (!context.theme.resolveAttribute(attr, value, true)) {
        return defaultInterpolator
    }
    if (value.type != TypedValue.TYPE_STRING) {
        throw IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.")
    }
    val easing = value.string.toString()
    if (!isFunctionCall(easing, "cubic-bezier") && !isFunctionCall(easing, "path")) {
        // A string that is neither function form is treated as a reference and loaded by its
        // resourceId.
        return AnimationUtils.loadInterpolator(context, value.resourceId)
    }
    if (isFunctionCall(easing, "cubic-bezier")) {
        // Skips the 13 characters of "cubic-bezier(" and the closing ")". For example,
        // "cubic-bezier(0.2, 0, 0, 1)" yields four parts, and the spaces around them are tolerated
        // by the float parsing.
        val parts = Pattern.compile(",").split(easing.substring(13, easing.length - 1))
        if (parts.size != 4) {
            throw IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + parts.size)
        }
        return d4.a_2.b(parseControlPoint(0, parts), parseControlPoint(1, parts), parseControlPoint(2, parts), parseControlPoint(3, parts))
    }
    if (!isFunctionCall(easing, "path")) {
        throw IllegalArgumentException("Invalid motion easing type: " + easing)
    }
    // Skips the 5 characters of "path(" and the closing ")".
    val pathData = easing.substring(5, easing.length - 1)
    val path = Path()
    val nodes = a.a_2.b(pathData)
    try {
        t3.f_2.b(nodes, path)
    } catch (e: RuntimeException) {
        throw RuntimeException("Error in parsing " + pathData, e)
    }
    return d4.a_2.c(path)
}
