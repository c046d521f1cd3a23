/*
 * Looks up or scrolls to items of the content returned by state.q, chosen by kind. Kind 0 returns
 * the first index whose c(item) equals p1, or -1 when nothing matches. Other kinds check p1 as an
 * index, launch an ActivityLaunchCoroutine of kind 0 on state.z0(), and return true without
 * waiting for the scroll to finish.
 */
package app.scroll

import kotlinx.coroutines.launch

class ScrollToIndexLambda(
    val state: c0.l0_2,
    val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                val content = state.q.invoke() as b0.k_2
                var item = 0
                val itemCount = content.b()
                while (item < itemCount) {
                    if ((content.c(item) == p1)) {
                        return item
                    }
                    item = item + 1
                }
                return -1
            }
            else -> {
                val index: Int = (p1 as Number).toInt()
                val itemProvider = state.q.invoke() as b0.k_2
                // The range is half-open, so an index equal to the item count is rejected.
                if (((index < 0) || (index >= itemProvider.b()))) {
                    y.a_2.a("Can't scroll to index $index, it is out of bounds [0, ${itemProvider.b()})")
                }
                state.z0().launch(block = ActivityLaunchCoroutine(state, index, 0))
                return true
            }
        }
    }
}
