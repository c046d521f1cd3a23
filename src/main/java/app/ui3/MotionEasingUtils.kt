/*
 * Turns theme attributes into values for animation code. An easing attribute becomes a
 * TimeInterpolator built from a cubic-bezier(...) string, a path(...) string or an interpolator
 * resource, with isFunctionCall picking the form and parseControlPoint checking each number. An
 * int attribute falls back to a default. It also flattens a policy group's names into one list.
 */
package app.ui3

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Path
import android.util.TypedValue
import android.view.animation.AnimationUtils
import app.animation.MotionInterpolators
import com.CalreZa.KLNEKit.AdapterSocket.Factory.PolicyNameLists
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import ui.textstyle.PathNode

/**
 * Parses ss[i] as a float and accepts it only from 0 to 1 inclusive, so "1" passes and "1.01"
 * throws IllegalArgumentException; text that is not a number fails in toFloat before the range
 * check.
 */
fun parseControlPoint(i: Int, ss: Array<String>): Float {
    val parseFloat = ss[i].toFloat()
    if (parseFloat < 0.0f || parseFloat > 1.0f) {
        throw IllegalArgumentException(
            "Motion easing control point value must be between 0 and 1; instead got: " + parseFloat
        )
    }
    return parseFloat
}

/**
 * True only when s begins with s2 plus "(" and ends with ")": ("path(M 0 0)", "path") is true,
 * ("path", "path") is false.
 */
fun isFunctionCall(s: String, s2: String): Boolean {
    return s.startsWith("$s2(") && s.endsWith(")")
}

/**
 * Starts from policyNames. Only SSID groups also add every ssidPolicy value, then the default and
 * cellular names, in that order. Each name goes through PolicyNameLists.addPolicyName into mapped,
 * and empty strings are dropped at the end; duplicates are not removed here.
 */
fun KLPolicyGroup.collectPolicyNames(): ArrayList<String> {
    val names = policyNames.toMutableList()
    if (type == KLPolicyGroupType.SSID) {
        names.addAll(ssidPolicy.values)
        names.add(defaultPolicyName)
        names.add(cellularPolicyName)
    }
    val mapped = ArrayList<String>(names.size)
    for (name in names) {
        PolicyNameLists.addPolicyName(mapped, name)
    }
    return mapped.filterTo(ArrayList()) { it.isNotEmpty() }
}

fun resolveIntAttribute(context: Context, attr: Int, default: Int): Int {
    val typedValue = resolveThemeAttr(context, attr)
    // Only a decimal-int typed value is returned; a missing attribute or any other type, hex ints
    // included, yields default.
    return if (typedValue == null || typedValue.type != TypedValue.TYPE_INT_DEC) default else typedValue.data
}

/**
 * Returns the resolved motion-easing [TimeInterpolator], otherwise returning the [default]
 * if a non-null value was not found.
 *
 * @param context the context
 * @param attr    the theme attribute whose resource id refers to either an `interpolator` or
 *                  is a string attribute containing bezier control points in the format:
 *                  "cubic-bezier(`x1`, `y1`, `x2`, `y2`)" or path data in the format "path(`data`)"
 * @param default the default value to return if the theme attribute was not found
 */
fun resolveMotionEasing(
    context: Context, attr: Int, default: TimeInterpolator?
): TimeInterpolator? {
    val value = TypedValue()
    // resolveRefs is true, so references are followed to their final value; an unresolved
    // attribute returns default without throwing.
    if (!context.theme.resolveAttribute(attr, value, true)) {
        return default
    }

    if (value.type == TypedValue.TYPE_STRING) {
        val easingString = value.string.toString()
        if (isFunctionCall(easingString, "cubic-bezier") || isFunctionCall(easingString, "path")) {
            if (isFunctionCall(easingString, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(", so "cubic-bezier(0.4,0,0.2,1)" yields
                // "0.4,0,0.2,1"; dropLastWhile removes trailing empty pieces, so a trailing comma
                // still gives 4 points.
                val coords = easingString.substring(13, easingString.length - 1).split(",")
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray()
                if (coords.size != 4) {
                    throw IllegalArgumentException(
                        "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + coords.size
                    )
                }
                return MotionInterpolators.createBezier(
                    parseControlPoint(0, coords),
                    parseControlPoint(1, coords),
                    parseControlPoint(2, coords),
                    parseControlPoint(3, coords)
                )
            }

            if (isFunctionCall(easingString, "path")) {
                // 5 skips "path(" and the end index drops ")". Only failures from nodesToPath are
                // wrapped with the path text; errors from parseNodes propagate unchanged.
                val path = easingString.substring(5, easingString.length - 1)
                val pathObject = Path()
                val nodes = PathDataParser.parseNodes(path)
                try {
                    PathNode.nodesToPath(nodes, pathObject)
                } catch (e: RuntimeException) {
                    throw RuntimeException("Error in parsing $path", e)
                }
                return MotionInterpolators.createPath(pathObject)
            }

            throw IllegalArgumentException("Invalid motion easing type: " + easingString)
        }
    }

    if (value.type == TypedValue.TYPE_STRING) {
        // A string value in neither function form reaches here and is loaded as an interpolator
        // through its resourceId.
        return AnimationUtils.loadInterpolator(context, value.resourceId)
    }

    throw IllegalArgumentException(
        "Motion easing theme attribute must be an @interpolator resource"
                + " for ?attr/motionEasing*Interpolator attributes or a string for"
                + " ?attr/motionEasing* attributes."
    )
}
