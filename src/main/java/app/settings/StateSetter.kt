package app.settings

import com.CalreZa.KLNEKit.Configurations.KLConfigUtils
import u0.v0_2

// region Parameter-to-state setter
class StateSetter(private val state: v0_2<Any?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        // kind picks the conversion. Kinds 1–4 and 14–16 pass through setFormattedValue with 5,
        // kind 20 with 6, and kinds 25, 26 and 28 with 8. The rest assign the input directly.
        when (kind) {
            // Kind 0 behaves the same as the else branch.
            0 -> state.value = input as String
            1 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            2 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            3 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            4 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            5 -> state.value = input as String
            6 -> state.value = input as String
            7 -> state.value = input as String
            8 -> state.value = input as String
            9 -> state.value = input as String
            10 -> state.value = input as String
            11 -> state.value = input as String
            12 -> state.value = input as String
            13 -> state.value = input as String
            14 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            15 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            16 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 5, state)
            17 -> state.value = input as String
            18 -> state.value = input as String
            // Kinds 19 and 21–23 expect a Boolean. Every other kind, including unlisted ones,
            // casts to String, so a wrong type or a null input throws.
            19 -> state.value = input as Boolean
            20 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 6, state)
            21 -> state.value = input as Boolean
            22 -> state.value = input as Boolean
            23 -> state.value = input as Boolean
            24 -> state.value = input as String
            25 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 8, state)
            26 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 8, state)
            27 -> state.value = input as String
            28 -> KLConfigUtils.setFormattedValue(input as String, "it", input as String, 8, state)
            else -> state.value = input as String
        }
    }
}
// endregion
