package app.license

class PressScaleLayerBlock(
    val isPressed: Boolean,
    val isDisabled: Boolean,
    val progress: t.c_2<Float, *>,
) : (n1.e0_2) -> Unit {
    override fun invoke(blocks: n1.e0_2) {
        // Pressed and enabled maps progress 0..1 onto 0.6..1, e.g. 0.5 gives 0.8. Otherwise the
        // value is 1. f and g receive the same value.
        val scale = if (isPressed && !isDisabled) {
            val value = (progress.d() as Number).toFloat()
            value * 0.4f + 0.6f
        } else {
            1f
        }
        blocks.f(scale)
        blocks.g(scale)
    }
}
