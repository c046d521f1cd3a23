/*
 * Writes an untyped value into one field state, so a single Function1 class can serve fields of
 * different types. caseIndex alone decides the cast and the write path.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState

// Shared setter for the editor's field states; caseIndex selects how the new value is stored.
class StateSetterLambda(
    val state: MutableState<*>,
    val caseIndex: Int
) : Function1<Any?, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?) {
        // Branches are tried in order, so 12 to 15 and 25 to 27 take the second branch even though
        // they lie in 0..28. For example, 13 goes through f2_2.u with 5, 20 is written directly,
        // and 29 or -1 falls to the last branch.
        when (caseIndex) {
            4 -> {
                // A value of the wrong type makes these casts throw before anything is written.
                val newValue = value as Boolean
                (state as MutableState<Boolean>).value = newValue
            }
            12, 13, 14, 15, 25, 26, 27 -> {
                val newValue = value as String
                com.google.android.gms.internal.measurement.f2_2.u(newValue, "it", newValue, 5, state)
            }
            in 0..28 -> {
                val newValue = value as String
                (state as MutableState<String>).value = newValue
            }
            else -> {
                val newValue = value as String
                com.google.android.gms.internal.measurement.f2_2.u(newValue, "it", newValue, 8, state)
            }
        }
    }
}
