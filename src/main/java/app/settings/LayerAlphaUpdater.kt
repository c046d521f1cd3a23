/*
 * Callback whose kind picks the job: kind 0 passes the shared alpha to the layer scope only for
 * the selected index, and other kinds select this index.
 */
package app.settings

import n1.e0_2
import u0.v0_2

// region Alpha updater and selection setter
class LayerAlphaUpdater(private val index: Int, private val selectedIndex: v0_2<Any?>, private val alpha: v0_2<Any?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        when (kind) {
            0 -> {
                val layerScope = input as e0_2
                val selected = (selectedIndex.value as Number).toInt()
                if (index == selected) {
                    layerScope.n((alpha.value as Number).toFloat())
                }
            }
            else -> {
                // After this, a kind-0 call for the same index passes 0f.
                selectedIndex.value = index
                alpha.value = 0f
            }
        }
    }
}
// endregion
