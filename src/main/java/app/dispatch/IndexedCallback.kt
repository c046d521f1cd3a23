/*
 * Runs one of five actions on a shared n1_2, chosen by index: call its optional g action, launch
 * one of three m1_2 bodies and then call l(), or call n().
 */
package app.dispatch

import app.dispatch.m1_2
import app.dispatch.n1_2
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

class IndexedCallback(val channel: n1_2, val index: Int) : Lambda<Unit>(0), () -> Unit {
	@Suppress("UNCHECKED_CAST")
	override fun invoke() {
		when (index) {
			0 -> {
				val action = channel.g
				if (action != null) {
					(action as () -> Any?).invoke()
				}
			}
			1 -> {
				// UNDISPATCHED runs the body up to its first suspension before l() is called; a
				// null scope i skips the launch but not l().
				channel.i?.launch(
					start = CoroutineStart.UNDISPATCHED,
					block = m1_2(channel, null, 0) as suspend CoroutineScope.() -> Unit
				)
				channel.l()
			}
			2 -> {
				channel.i?.launch(
					start = CoroutineStart.UNDISPATCHED,
					block = m1_2(channel, null, 1) as suspend CoroutineScope.() -> Unit
				)
				channel.l()
			}
			3 -> {
				channel.i?.launch(
					start = CoroutineStart.UNDISPATCHED,
					block = m1_2(channel, null, 2) as suspend CoroutineScope.() -> Unit
				)
				channel.l()
			}
			else -> channel.n()
		}
	}
}
