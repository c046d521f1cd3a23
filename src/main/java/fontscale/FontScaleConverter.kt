package fontscale

import interpolation.interpolate

/**
 * Stores a sp to dp mapping table and provides a function for converting sp to dp values.
 */
class FontScaleConverter(
    /** Mapping table sp values */
    val fromSpValues: FloatArray,
    /** Mapping table dp values */
    val toDpValues: FloatArray
) : SpDpConverter {
    init {
        // Both tables are read in step by index, so their lengths must match, and an empty table
        // would give interpolation nothing to map from.
        require(fromSpValues.size == toDpValues.size && fromSpValues.isNotEmpty()) { "Array lengths must match and be nonzero" }
    }

    /** Converts the given sp to dp using the mapping table */
    override fun spToDp(sp: Float): Float {
        return interpolate(sp, fromSpValues, toDpValues)
    }

    /** Converts the given dp to sp using the mapping table */
    override fun dpToSp(dp: Float): Float {
        // The inverse mapping uses the same tables with their roles swapped.
        return interpolate(dp, toDpValues, fromSpValues)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        if (other !is FontScaleConverter) return false
        return fromSpValues.contentEquals(other.fromSpValues) &&
            toDpValues.contentEquals(other.toDpValues)
    }

    /**
     * Hashes array contents rather than identity, so tables that are equal under equals also share
     * a hash.
     */
    override fun hashCode() = 31 * fromSpValues.contentHashCode() + toDpValues.contentHashCode()

    override fun toString(): String {
        return "FontScaleConverter{fromSpValues=${fromSpValues.contentToString()}, " +
            "toDpValues=${toDpValues.contentToString()}}"
    }
}
