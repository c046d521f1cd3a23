/*
 * Runs one of two no-argument actions. Kind 0 stores enabled into the callback's a and then
 * invokes its c writer if one is set. Kind 1, only when enabled, passes Unit to q on the result of
 * state.i() when that result is non-null.
 */
package app.ui3

class ToggleAction private constructor(
    val kind: Int,
    val enabled: Boolean,
    val host: Any,
) : () -> Unit {

    constructor(callback: c.h_2, enabled: Boolean) : this(0, enabled, callback)

    constructor(enabled: Boolean, state: i0.c_2) : this(1, enabled, state)

    override fun invoke() {
        when (kind) {
            0 -> {
                val outer: b.x_2 = host as c.h_2
                outer.a = enabled
                val writer = outer.c
                if (writer != null) {
                    (writer as Function0<*>).invoke()
                }
            }
            else -> {
                if (!enabled) return
                val groupId = (host as i0.c_2).i()
                if (groupId != null) {
                    (groupId as pi.m0).q(Unit)
                }
            }
        }
    }
}
