/*
 * Applies an edit to a primary state and adjusts two boolean peers, by mode. Mode 0 takes a type
 * string, and switching to "trojan" from another type forces firstPeer on. Every other mode stores
 * a boolean and, when true, clears both peers.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState

class RuleFieldUpdater(
    val primary: MutableState<Any?>,
    val firstPeer: MutableState<Boolean>,
    val secondPeer: MutableState<Boolean>,
    val mode: Int
) : (Any?) -> Unit {
    override fun invoke(o: Any?) {
        when (mode) {
            0 -> {
                val newType = o as String
                // Mode 0 needs primary to already hold a String, or the cast throws.
                val previousType = primary.value as String
                var flag = firstPeer.value
                // Switching to trojan turns the flag on
                if (newType == "trojan" && previousType != "trojan") {
                    flag = true
                }
                // Example: "vmess" to "trojan" with firstPeer false sets flag true, clears
                // secondPeer, then sets firstPeer.
                if (flag && !firstPeer.value) {
                    secondPeer.value = false
                }
                firstPeer.value = flag
                primary.value = newType
            }
            1 -> {
                val enabled = o as Boolean
                primary.value = enabled
                if (enabled) {
                    firstPeer.value = false
                    secondPeer.value = false
                }
            }
            2 -> {
                val enabled = o as Boolean
                primary.value = enabled
                if (enabled) {
                    firstPeer.value = false
                    secondPeer.value = false
                }
            }
            else -> {
                val enabled = o as Boolean
                primary.value = enabled
                if (enabled) {
                    firstPeer.value = false
                    secondPeer.value = false
                }
            }
        }
    }
}
