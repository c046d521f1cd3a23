package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager
import format.StringFormat

/**
 * The URL passes through urlSummary with a limit of 160. The warning text is fixed and does not
 * itself check the scheme.
 */
class TailscaleControlServerLog(private val controlServer: String) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatThree(
            "[Tailscale] control-server ",
            KLLogManager.urlSummary(controlServer, 160),
            " uses cleartext http:// - use https:// unless the control server is on a trusted network"
        )
    }
}
