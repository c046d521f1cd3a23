package app.util2

fun ensureRandomAccess(src: wi.a_2): wi.a_2 {
    if (src.descriptor.c()) {
        return src
    }
    return aj.j(src)
}

fun newHashSetOfSize(expected: Int): HashSet<Any?> {
    // Small sizes get expected + 1 after passing through checkNonNegative.
    val cap = if (expected < 3) {
        checkNonNegative(
            expected,
            "expectedSize"
        )
        expected + 1
    } else {
        // Otherwise capacity is expected / 0.75 + 1 so the set holds that many elements under
        // the default load factor without resizing, for example 12 gives 17; at 2^30 and
        // above, the largest table HashMap allocates, Int.MAX_VALUE is passed instead.
        if (expected < 1073741824) {
            (expected / 0.75f + 1.0f).toInt()
        } else {
            Int.MAX_VALUE
        }
    }
    return HashSet<Any?>(cap)
}
