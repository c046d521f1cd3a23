/*
 * Draft of one SSID selector's suspend flags, DNS server texts and nullable originalLine.
 */
package app.editor

data class SsidSuspendEditorDraft(
    val selector: String,
    val suspend: Boolean,
    val suspendSpecified: Boolean,
    val dnsServers: String,
    val encryptedDNSServers: String,
    val originalLine: String?
)
