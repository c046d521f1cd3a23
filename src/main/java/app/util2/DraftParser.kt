package app.util2

import app.editor.SsidSuspendEditorDraft
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend

/** Reads an SSID suspend line into the form's draft, through the engine's own parse. */
object DraftParser {
    /** Throws when the engine refuses the line. */
    fun parse(line: String): SsidSuspendEditorDraft {
        val rule = KLSSIDSuspend(line)
        return SsidSuspendEditorDraft(
            rule.selector ?: "",
            rule.suspend,
            rule.suspendSpecified,
            rule.dnsServers.orEmpty().joinToString(", "),
            if (rule.encryptedDNSOff) "off" else rule.encryptedDNSServers.orEmpty().joinToString(", "),
            line,
        )
    }
}
