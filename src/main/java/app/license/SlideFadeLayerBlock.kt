/*
 * Sets two layer values on scope from progress: entering passes b the clamped progress and n the
 * remaining share of offsetPx, exiting mirrors both, and otherwise only b is set, to 0.
 */
package app.license

class SlideFadeLayerBlock(
    val progress: t.c_2<Float, *>,
    val isEntering: Boolean,
    val offsetPx: Float,
    val isExiting: Boolean,
) : (n1.e0_2) -> Unit {
    override fun invoke(scope: n1.e0_2) {
        val value = (progress.d() as Number).toFloat()
        when {
            // Entering is checked first, so it wins when both flags are set.
            isEntering -> {
                scope.b(value.coerceIn(0f, 1f))
                // With offsetPx 100 and progress 0.25, entering passes 75 to n, while exiting
                // passes -25.
                scope.n((1f - value) * offsetPx)
            }
            isExiting -> {
                scope.b((1f - value).coerceIn(0f, 1f))
                scope.n(-offsetPx * value)
            }
            else -> {
                scope.b(0f)
            }
        }
    }
}
