/*
 * Registers a list of configuration rows through p1.b, passing the item count, a key function, a
 * content-type function and a row composable, all built over the same items list. mode picks only
 * the variant numbers of these helpers: 0 against any other value.
 */
package app.ui

class ConfigurationListContent(
    val items: List<*>,
    val enabled: Boolean,
    val itemContent: (Any?) -> Any?,
    val mode: Int,
) : Function1<b0.i, Unit> {
    override fun invoke(p1: b0.i) {
        when (mode) {
            0 -> {
                // Both branches pass the same size, enabled flag and itemContent; only the helper
                // variants differ (3, 1, 1 and 0 against 13, 5, 4 and 1).
                val keySelector = StatelessLambdas(3)
                val size = items.size
                val key = ListItemKey(keySelector, 1, items)
                val contentType = ListItemGetter(items, 1)
                val content = ListItemContent(items, enabled, itemContent, 0)
                p1.b(size, key, contentType, c1.f_2(-632812321, content, true))

            }

            else -> {
                val keySelector = StatelessLambdas(13)
                val size = items.size
                val key = ListItemKey(keySelector, 5, items)
                val contentType = ListItemGetter(items, 4)
                val content = ListItemContent(items, enabled, itemContent, 1)
                p1.b(size, key, contentType, c1.f_2(-632812321, content, true))

            }
        }
    }


}
