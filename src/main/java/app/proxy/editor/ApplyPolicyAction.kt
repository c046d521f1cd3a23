/*
 * Turns the SSID suspend form's state into one rule line and passes it to onResult when invoked.
 * invoke reads every state at call time and chooses a selector. It then gets a KLSSIDSuspend,
 * either parsed from configText or built as a fresh line, and overwrites its selector, suspend and
 * DNS fields before rendering it with toString.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import app.editor.SsidSuspendEditorDraft
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend

class ApplyPolicyAction(
    private val fromRule: Boolean,
    private val draft: SsidSuspendEditorDraft?,
    private val onResult: (String) -> Unit,
    private val configText: String?,
    private val selectorTypeState: MutableState<String>,
    private val selectorValueState: MutableState<String>,
    private val suspendState: MutableState<Boolean>,
    private val suspendSpecifiedState: MutableState<Boolean>,
    private val dnsServersState: MutableState<String>,
    private val encryptedState: MutableState<String>
) : () -> Unit {

    override fun invoke() {
        val selector: String
        if (fromRule) {
            // When fromRule is set, draft must not be null; its selector is used as is, and the
            // selector type and value states are ignored.
            selector = draft!!.selector
        } else {
            val selectorType = selectorTypeState.value
            val value = selectorValueState.value.trim()
            // Example: type SSID with value Home or "Home" gives the quoted selector "Home"; an
            // unknown type uses the trimmed value alone.
            selector = when (selectorType) {
                "ROUTER" -> "ROUTER:" + value
                "SSID" -> "\"" + value.removeSurrounding("\"") + "\""
                "TYPE" -> "TYPE:" + value
                "BSSID" -> "BSSID:" + value
                else -> value
            }
        }
        val suspend = suspendState.value
        val suspendSpecified = suspendSpecifiedState.value
        val dnsServersText = dnsServersState.value
        val encryptedText = encryptedState.value
        val dnsServers = dnsServersText.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        val encryptedServersValue = encryptedText.trim()
        // Reuse the original rule text when it still parses, otherwise build a new rule line
        val rule = configText?.let { text -> runCatching { KLSSIDSuspend(text) }.getOrNull() }
            ?: run {
                val parts = ArrayList<String>()
                // Suspend is written when it is specified, or when no DNS or encrypted DNS text is
                // given, so the built line never has an empty option list.
                if (suspendSpecified || dnsServers.isEmpty() && encryptedServersValue.isEmpty()) {
                    parts.add("suspend=" + suspend)
                }
                if (dnsServers.isNotEmpty()) {
                    parts.add("dns-server=" + dnsServers.joinToString(", "))
                }
                if (encryptedServersValue.isNotEmpty()) {
                    parts.add("encrypted-dns-server=" + encryptedServersValue)
                }
                KLSSIDSuspend(selector.trim() + " " + parts.joinToString(", "))
            }
        // These assignments apply on both paths, so the form's values replace whatever the parsed
        // configText held for these fields.
        rule.selector = selector.trim()
        rule.suspend = suspend
        rule.suspendSpecified = suspendSpecified
        rule.dnsServers = if (dnsServers.isEmpty()) null else dnsServers
        // Example: "OFF" sets encryptedDNSOff and leaves encryptedDNSServers null, while "a, ,b"
        // gives the list [a, b].
        rule.encryptedDNSOff = encryptedServersValue.equals("off", ignoreCase = true)
        var encryptedServers: List<String>? = null
        if (!rule.encryptedDNSOff) {
            val servers = encryptedServersValue.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (servers.isNotEmpty()) {
                encryptedServers = servers
            }
        }
        rule.encryptedDNSServers = encryptedServers
        onResult.invoke(rule.toString())
    }
}
