/*
 * Casts the incoming value to Boolean for index 0 and to String for any other index, then calls
 * onBeforeChange before passing the cast value to onValue.
 */
package app.proxy.editor

class ChainedCallback(
	private val onBeforeChange: () -> Unit,
	private val onValue: (Any) -> Unit,
	private val index: Int
) : (Any?) -> Unit {
	override fun invoke(value: Any?) {
		when (index) {
			0 -> {
				// A null or wrongly typed value throws at the cast, so neither callback runs.
				val checked = value as Boolean
				this.onBeforeChange()
				this.onValue(checked)
			}
			1 -> {
				val text = value as String
				this.onBeforeChange()
				this.onValue(text)
			}
			else -> {
				val text = value as String
				this.onBeforeChange()
				this.onValue(text)
			}
		}
	}
}
