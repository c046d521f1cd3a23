/*
 * Maps a controller to the simple name of its runtime class.
 */
package work.constraints

import g6.d

object ControllerNameFunction : (d) -> String {

    override fun invoke(controller: d): String = controller::class.java.simpleName
}
