/*
 * Parent data holding a weight, a fill flag and an optional cross-axis alignment, with equality,
 * hashing and text built by hand.
 */
package app.ui6

internal class RowColumnParentData(
    var weight: Float = 0f,
    var fill: Boolean = true,
    var crossAxisAlignment: z.d? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RowColumnParentData) return false
        // Float.compareTo treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches how Float.hashCode treats those values.
        if (weight.compareTo(other.weight) != 0) return false
        if (fill != other.fill) return false
        if (crossAxisAlignment != other.crossAxisAlignment) return false
        return true
    }

    override fun hashCode(): Int {
        var result = weight.hashCode()
        // Each field is folded in with the usual multiply-by-31 step, so equal objects give equal
        // hashes.
        result = result * 31 + fill.hashCode()
        result = result * 31 + (crossAxisAlignment?.hashCode() ?: 0)
        // flowLayoutData is always null and adds 0
        return result * 31
    }

    override fun toString(): String =
        "RowColumnParentData(weight=$weight, fill=$fill, crossAxisAlignment=$crossAxisAlignment, flowLayoutData=null)"
}
