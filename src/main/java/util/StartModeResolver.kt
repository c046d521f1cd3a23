package util

/**
 * Decides from a service command whether the local proxy should run, and what its start does.
 */
object StartModeResolver {
    /** How a start goes: whether it needs the mode already active, switches the mode, and may read the SSID. */
    data class StartPlan(
        val requiresActiveMode: Boolean,
        val switchesMode: Boolean,
        val allowSsidAccess: Boolean,
    )

    /** START_VPN leaves the proxy on and STOP_VPN off; the other commands keep [previous]. */
    fun resolveLeftOn(action: String?, previous: Boolean): Boolean = when (action) {
        "com.calreza.chute.START_VPN" -> true
        "com.calreza.chute.STOP_VPN" -> false
        else -> previous
    }

    /**
     * START_VPN starts with the SSID access it asked for. A null action is the system restarting
     * the service: it starts again only when the user left the proxy on, and then puts the
     * controller back into this mode, since the new process knows no run. Anything else starts
     * nothing.
     */
    fun resolvePlan(action: String?, ssidAccessRequested: Boolean, leftOn: Boolean): StartPlan? = when (action) {
        "com.calreza.chute.START_VPN" -> StartPlan(
            requiresActiveMode = false,
            switchesMode = false,
            allowSsidAccess = ssidAccessRequested,
        )
        null -> if (leftOn) StartPlan(requiresActiveMode = false, switchesMode = true, allowSsidAccess = false) else null
        else -> null
    }
}
