/*
 * Treats a single coroutine context element as a complete context, and packs a drag position into
 * one long.
 */
package app.util

import android.view.DragEvent
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

var instance: e9.kc_2? = null

fun getElement(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext.Element? =
    if (element.key == key) element else null

// packs the raw float bits of x (high half) and y (low half) into one long
fun packDragPosition(event: b4.c_2): Long {
    val dragEvent = event.b as DragEvent
    val x = dragEvent.x
    val y = dragEvent.y
    // Masking y stops the sign extension of its Int bits from overwriting x in the high half.
    return (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)
}

fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
    if (element.key == key) EmptyCoroutineContext else element

/**
 * Adding an empty context returns the element itself; otherwise the context is folded, starting
 * from element, with the combiner from tg.o_2.
 */
fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext =
    if (context === EmptyCoroutineContext) element
    else context.fold<CoroutineContext>(
        element,
        tg.o_2(13, 0.toByte()) as (CoroutineContext, CoroutineContext.Element) -> CoroutineContext
    )
