/*
 * Animates label.b towards 0.0f with a spec built from 0.0f, 400.0f, 0.5f and 1. Both kind
 * branches make the identical call, so kind does not change the outcome.
 */
package app.scroll

import kotlinx.coroutines.CoroutineScope

class FadeAnimationCoroutine(
    val label: fc.c_2,
    val kind: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> t.d.f(
                label.b as t.k_2,
                0.0f,
                t.d.m(
                    0.0f,
                    400.0f,
                    0.5f,
                    1,
                ),
                t.x0_2.b,
            )
            else -> t.d.f(
                label.b as t.k_2,
                0.0f,
                t.d.m(
                    0.0f,
                    400.0f,
                    0.5f,
                    1,
                ),
                t.x0_2.b,
            )
        }
    }
}
