/*
 * Adapts one function object to three uses chosen by kind: a magic-socket endpoint mapping, an
 * outbound-mode setter for a controller host writer, and inserting a collection into a list at
 * offset. Any other kind places a list of w0_2 items in a row.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import c2.w0_2

import com.CalreZa.KLNEKit.Controller.KLControlHostWriter
import com.CalreZa.KLNEKit.Controller.KLControllerServer

class TailscaleCallback(
    val offset: Int,
    val target: Any?,
    val kind: Int
) : (Any?) -> Any? {
    /**
     * Fixes kind to 2, so invoking with a mutable list inserts every string of list into it,
     * starting at index amount.
     */
    constructor(amount: Int, list: Collection<String>) : this(amount, list, 2)

    override fun invoke(it: Any?): Any? = when (kind) {
        0 -> KLTailscaleMagicSock.mapLocalEndpoint(target as KLTailscaleMagicSock, offset, it as String)
        1 -> KLControllerServer.setOutboundMode2(target as KLControlHostWriter, offset, it as (Any?) -> Unit)
        2 -> (it as MutableList<String>).addAll(offset, target as Collection<String>)
        else -> {
            val placeables = target as ArrayList<w0_2>
            val scope = it as c2.v0_2
            val size = placeables.size
            var x = 0
            var index = 0
            // Places the children side by side, separated by the spacing in offset.
            while (index < size) {
                val placeable = placeables[index]
                index++
                c2.v0_2.g(scope, placeable, x, 0)
                // With offset 4 and two items whose a values are 10 and 20, they are placed at x =
                // 0 and x = 14.
                x += placeable.a + offset
            }
            Unit
        }
    }
}
