package app.mcp

import app.vpn.MappedVpnFlow
import app.callbacks2.VpnController
import com.calreza.chute.mcp.McpActivity
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

// The start state flow never completes, so this only ends by cancellation.
suspend fun McpActivity.watchStartState() {
    startState.state.collect { startState ->
        state.update { p10 -> p10.copy(started = startState) }
    }
}

/**
 * distinctUntilChanged skips repeated VPN values, so state updates only when the mapped value
 * changes.
 */
suspend fun McpActivity.watchVpnState() =
	MappedVpnFlow(VpnController.state, 1).distinctUntilChanged().collect { vpn -> state.update { p15 -> p15.copy(vpn = vpn) } }
