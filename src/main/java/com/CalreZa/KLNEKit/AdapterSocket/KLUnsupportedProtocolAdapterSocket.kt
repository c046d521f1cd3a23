/*
 * Stands in for policies whose type is parsed but has no runtime support here. It logs a warning
 * naming the type on each open, then hands over to the failing base adapter's openSocket.
 */
package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession

open class KLUnsupportedProtocolAdapterSocket(
    private val policyType: String
) : KLFailAdapterSocket() {

    override fun openSocket(session: KLConnectSession) {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "Policy type $policyType is parsed but not supported by Kotlin runtime"
            }, level)
        }
        // The warning is logged before super.openSocket runs, so it appears whatever the base
        // class then does.
        super.openSocket(session)
    }
}
