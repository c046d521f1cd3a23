/*
 * Returns a random Int from 65,536 to Int.MAX_VALUE inclusive, boxed as Any.
 */
package app.lifecycle

import kotlin.random.Random

object PortSupplier : () -> Any {
    override fun invoke(): Any = Random.nextInt(Int.MAX_VALUE - 65_535) + 65_536
}
