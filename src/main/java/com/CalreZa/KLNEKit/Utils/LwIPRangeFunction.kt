package com.CalreZa.KLNEKit.Utils

import ui.render.FrameData

// Modes 0 to 3 pass both ints to a lwIP call; any other mode tests whether the index lies in the range.
internal class LwIPRangeFunction(
  private val rangeStart: Int,
  private val rangeEnd: Int,
  private val `field`: Int
) : (Any?) -> Any? {
  override fun invoke(p1: Any?): Any? {
    when (`field`) {
      0 -> {
        // Modes 0 to 3 require a KLLwIPLibrary argument, otherwise the cast throws
        // ClassCastException.
        return KLLwIPNative.runWithIntPair(rangeStart, rangeEnd, p1 as KLLwIPLibrary)
      }
      1 -> {
        return KLLwIPNative.applyIntPair(rangeStart, rangeEnd, p1 as KLLwIPLibrary)
      }
      2 -> {
        return KLLwIPNative.sendIntPair(rangeStart, rangeEnd, p1 as KLLwIPLibrary)
      }
      3 -> {
        return KLLwIPNative.forwardIntPair(rangeStart, rangeEnd, p1 as KLLwIPLibrary)
      }
    }
    val index = (p1 as FrameData).index
    // Both ends are inclusive, so range 2 to 5 accepts index 5. When rangeStart exceeds rangeEnd,
    // no index matches.
    return rangeStart <= index && index <= rangeEnd
  }
}
