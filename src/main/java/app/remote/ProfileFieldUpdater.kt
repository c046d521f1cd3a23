/*
 * Passes an edited string, together with the ten stored binding values and states, to
 * saveAndConnect, wrapped in a QueueTask whose third argument is 0 when index is 0 and 1
 * otherwise.
 */
package app.remote

import app.util2.saveAndConnect
import mi.u_2
import u0.v0_2

internal class ProfileFieldUpdater(
    private val bindingKey: String,
    private val bindingLabel: String,
    private val bindingScope: u_2,
    private val stateA: v0_2,
    private val stateB: v0_2,
    private val stateC: v0_2,
    private val stateD: v0_2,
    private val stateE: v0_2,
    private val stateF: v0_2,
    private val stateG: v0_2,
    private val index: Int,
) : Function1<String, Unit> {

    override fun invoke(value: String) {
        // The two branches differ only in that third QueueTask argument, and any index other than
        // 0 takes the second.
        when (index) {
            0 -> saveAndConnect(
                bindingKey, bindingLabel, bindingScope,
                stateA, stateB,
                stateC, stateD,
                stateE, stateF,
                stateG,
                QueueTask(value, null, 0),
            )
            else -> saveAndConnect(
                bindingKey, bindingLabel, bindingScope,
                stateA, stateB,
                stateC, stateD,
                stateE, stateF,
                stateG,
                QueueTask(value, null, 1),
            )
        }
    }
}
