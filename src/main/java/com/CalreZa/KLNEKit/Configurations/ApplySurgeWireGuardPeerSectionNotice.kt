package com.CalreZa.KLNEKit.Configurations

/** Notice for a WireGuard peer client-id that is not three bytes; the value itself is omitted. */
internal class ApplySurgeWireGuardPeerSectionNotice(private val sectionName: String) : () -> String {
    /**
     * Only the section name is interpolated; it is logged without redaction or bounding.
     */
    override fun invoke(): String =
        "WireGuard section $sectionName peer client-id must be three bytes a/b/c; ignored"
}
