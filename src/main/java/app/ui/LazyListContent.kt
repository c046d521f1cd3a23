/*
 * Adapts a list of ChuteConfigurationDocument to callbacks selected by kind. Kind 0 maps an index
 * to that document's fileName. Other kinds cast the argument to i and call b with the list size, a
 * ListItemGetter and a TextItemContent wrapped by f_2, using variants 8 and 1 for kind 1 and
 * variants 6 and 0 otherwise.
 */
package app.ui

import b0.i
import app.composition.f_2
import app.chute.core.ChuteConfigurationDocument
import di.c_2
import app.dashboard.TextItemContent

class LazyListContent(
    val items: List<ChuteConfigurationDocument>,
    val kind: Int
) : c_2<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            // p1 must be an Int index within items, or the cast or the lookup throws.
            0 -> return items[p1 as Int].fileName
            1 -> {
                val scope = p1 as i
                val size = items.size
                val keyFactory = ListItemGetter(items, 8)
                val itemContent = f_2(-1091073711, TextItemContent(items, 1), true)
                scope.b(size, null, keyFactory, itemContent)
                return Unit

            }
            else -> {
                val scope = p1 as i
                val size = items.size
                val keyFactory = ListItemGetter(items, 6)
                val itemContent = f_2(-1091073711, TextItemContent(items, 0), true)
                scope.b(size, null, keyFactory, itemContent)
                return Unit
            }
        }

    }
}
