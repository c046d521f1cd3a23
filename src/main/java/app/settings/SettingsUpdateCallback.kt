/*
 * Applies one edit to a connection pool draft, chosen by state. State 0 sets enabled from a
 * Boolean. States 1 to 3 set the total, per-endpoint and stream limits, and any other state sets
 * the idle timeout; each of these takes a String passed through clampDigits. The edited copy of
 * next goes to branch.
 */
package app.settings

import app.editor.ConnectionPoolDraft

class SettingsUpdateCallback(
    val branch: Function1<ConnectionPoolDraft, Any?>,
    val next: ConnectionPoolDraft,
    val state: Int,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (state) {
            0 -> {
                val enabled = value as Boolean
                branch(next.copy(enabled = enabled))
            }
            1 -> {
                val max = value as String
                branch(next.copy(maxTotal = SettingsParts.clampDigits(5, max)))
            }
            2 -> {
                val max = value as String
                branch(next.copy(maxPerEndpoint = SettingsParts.clampDigits(4, max)))
            }
            3 -> {
                val max = value as String
                branch(next.copy(maxStreams = SettingsParts.clampDigits(4, max)))
            }
            else -> {
                val idle = value as String
                branch(next.copy(idleTimeoutSeconds = SettingsParts.clampDigits(5, idle)))
            }
        }
        return Unit
    }
}
