/*
 * Builds a LazyRowItemContent from all six constructor values and passes it to b0.i.c with the
 * scope and the item count.
 */
package app.proxy.editor

class LazyRowContent(
	private val items: List<Any?>,
	private val itemContent: (Any?) -> Unit,
	private val label: String,
	private val onClick: () -> Unit,
	private val onItemClick: (Any?) -> Unit,
	private val color: Long,
) : (b0.i) -> Unit {
	override fun invoke(scope: b0.i) {
		val size = items.size
		val item = LazyRowItemContent(items, itemContent, label, onClick, onItemClick, color)
		b0.i.c(scope, size, null, c1.f_2(1682442446, item, true), 6)
	}
}
