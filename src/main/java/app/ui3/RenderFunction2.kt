/*
 * Adapts its stored arguments into a two-argument composable call, forcing the lowest bit of flags
 * on and ignoring changed.
 */
package app.ui3

class RenderFunction2(
    val flags: Int,
    val defaults: Int,
    val content: () -> Unit,
    val enabled: Boolean,
) : Function2<u0.p_2, Int, Unit> {

    override fun invoke(composer: u0.p_2, changed: Int) {
        b9.o7_2.a(
            flags or 0x0001,
            defaults,
            content,
            composer,
            enabled,
        )
    }
}
