/*
 * Suspend lambdas for a coroutine scope: two switch to a dispatcher before calling a
 * ChuteVpnController loader, one pairs a state's two dump reads, and one tests a state.
 */
package app.ui

import app.chute.core.ChuteCoreManager
import app.vpn2.ChuteVpnController
import app.dispatch.AppDispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

val loadSelection: suspend CoroutineScope.() -> Unit = {
    withContext(AppDispatchers.dispatcher) {
        ChuteVpnController.loadSelection()
    }
}

val loadReadable: suspend CoroutineScope.() -> Unit = {
    withContext(ChuteVpnController.dispatcher) {
        ChuteVpnController.loadReadable()
    }
}

// Reads both dump parts (flag true, then false) for the given state.
fun readDump(state: Int): suspend CoroutineScope.() -> Pair<ByteArray, ByteArray> = {
    Pair(
        ChuteCoreManager.readDumpData(state, true),
        ChuteCoreManager.readDumpData(state, false)
    )
}

/**
 * Zero and negative states both count as absent.
 */
val hasState: suspend (Int) -> Boolean = { state -> state > 0 }
