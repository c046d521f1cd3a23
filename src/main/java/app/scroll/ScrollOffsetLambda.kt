/*
 * Computes a Float for the pager held by state, chosen by kind. Kind 0 yields a size read from a
 * packed layout value, adjusted by the difference of two layout fields. Kinds 1 and 2 yield
 * currentPage * 500 plus the offset fraction, and kind 2 adds 100 when pagerState.d() is true.
 */
package app.scroll

import u0.a1_2

class ScrollOffsetLambda(
    val state: c0.l0_2,
    val kind: Int,
) : () -> Float {

    override fun invoke(): Float {
        when (kind) {
            0 -> {
                val pager = state.r.a
                // f() packs two 32-bit halves into a Long: Vertical takes the low half, any other
                // orientation the high half; 0x00000064000000C8 gives 200 vertically and 100
                // otherwise.
                val pageSizeAndSpacing = (if (pager.g().o == w.v0_2.Vertical) {
                    pager.g().f() and 0xFFFFFFFFL
                } else {
                    pager.g().f() shr 32
                }).toInt()
                val snapAdjustment = pager.g().l - pager.g().p
                // Subtracting the negated difference adds it, so a size of 200 with l = 10 and p =
                // 4 returns 206.
                return (pageSizeAndSpacing - (-snapAdjustment)).toFloat()
            }
            1 -> {
                val pagerState = state.r.a
                val currentPage = (pagerState.d_2.b as a1_2).g()
                val currentPageOffsetFraction = (pagerState.d_2.c as a1_2).g()
                // Page 2 with a fraction of 0.25 gives 1000.25.
                return ((currentPage * 500) + currentPageOffsetFraction).toFloat()
            }
            else -> {
                val pagerState = state.r.a
                val currentPage = (pagerState.d_2.b as a1_2).g()
                val currentPageOffsetFraction = (pagerState.d_2.c as a1_2).g()
                val position = ((currentPage * 500) + currentPageOffsetFraction).toFloat()
                return if (pagerState.d()) {
                    position + 100
                } else {
                    position
                }
            }
        }
    }
}
