/*
 * Builds the text of a warning for a single control message from its id, optional severity, title
 * and optional text.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

internal class SurfaceControlHealthLogWarning4(
    private val id: String,
    private val severity: String,
    private val title: String,
    private val text: String,
    private val engine: KLTailscaleEngine
) : () -> String {
    override fun invoke(): String {
        // An empty severity adds nothing; for example, id "a" with severity "warn" gives "[a
        // warn]", while an empty severity gives "[a]".
        val severitySegment = if (severity.length > 0) " " + severity else ""
        // An empty text drops the dash segment, leaving the title directly before the control
        // suffix.
        val textSegment = if (text.length > 0) " — " + text else ""
        return "[Tailscale] control message [" + id + severitySegment + "]: " + title + textSegment + " (control=" + engine.controlServer + ")"
    }
}
