package app.prefs

import app.dispatch.DispatchAdapter
import mi.u_2
import r4.c_2

/**
 * ## ProfileSlot
 *
 * A named holder for a cached value, with a lock object for guarding access to it.
 */
internal class ProfileSlot(
    val name: String,
    dispatch: DispatchAdapter,
    transform: (Prefs) -> Any?,
    scope: u_2
) {
    @Volatile
    var cache: c_2? = null

    val lock = Any()
}
