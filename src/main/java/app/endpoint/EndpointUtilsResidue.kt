package app.endpoint

import android.view.MotionEvent

/**
 * Resolves the horizontal region (0 to 5) and the vertical bound (0 inside, 1 outside)
 * of a touch point and packs both into one value.
 */
fun sg.c_2.hitTestDivider(event: MotionEvent, pointerIndex: Int): Long {
    // An index of -1 reads the event's first pointer.
    val rawX = if (pointerIndex == -1) event.x else event.getX(pointerIndex)
    val rawY = if (pointerIndex == -1) event.y else event.getY(pointerIndex)
    val localX = rawX + offsetX
    val localY = rawY + offsetY
    val dividerLeft = Q()
    renderer.v()
    val contentMaxX = R()
    val marginStart = dividerLeft + 0
    var column = 0
    // The first matching branch wins, and the ranges are inclusive, so a point on a shared edge
    // takes the earlier column.
    if (localX < 0f) column = 0
    else if (localX in 0f..dividerLeft) column = 1
    else if (localX in dividerLeft..(dividerLeft + 0)) column = 2
    else if (localX in marginStart..(marginStart + dividerMarginLeft)) column = 3
    else if (localX in (marginStart + dividerMarginLeft + dividerWidth)..(marginStart + dividerMarginLeft + dividerMarginRight + dividerWidth)) column = 3
    else if (localX in (marginStart + dividerMarginLeft)..(marginStart + dividerMarginLeft + dividerWidth)) column = 4
    else if (contentMaxX <= localX && localX <= scrollMaxX + width) column = 5
    else column = if (G && localX in 0f..width.toFloat()) 5 else 0
    var row = 1
    if (localY >= 0f && localY <= scrollMaxY + height / 2) row = 0
    return rg.i.e(column, row)
}
