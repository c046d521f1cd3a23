/*
 * Delivers results to a registered callback as the observed lifecycle moves. On start it registers
 * the callback and its contract under the key, then hands over any pending result and then any
 * saved result. On stop it unregisters the callback, and on destroy it releases the key in the
 * registry.
 */
package app.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.activity.ResultRegistry
import app.support.BundleReader
import app.support.ResultContract

class StateRestorer(
    private val owner: ResultRegistry,
    private val key: String,
    private val callback: ResultCallback,
    private val restorationInfo: ResultContract,
) : LifecycleEventObserver {
    override fun onStateChanged(
        source: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        val ownerSavedState = owner.savedResults
        val savedStateCallbacks = owner.activeCallbacks
        val inFlightState = owner.pendingResults
        val key = this.key

        if (Lifecycle.Event.ON_START == event) {
            savedStateCallbacks[key] = RegisteredCallback(restorationInfo, callback)
            if (inFlightState.containsKey(key)) {
                val inFlight = inFlightState.get(key)
                // Each stored result is removed before it is delivered, so the next ON_START does
                // not hand it over again.
                inFlightState.remove(key)
                callback.onResult(inFlight)
            }
            val savedState = BundleReader.read(key, ownerSavedState) as ResultData?
            if (savedState != null) {
                ownerSavedState.remove(key)
                // The saved form holds raw data and a result code, and the contract turns them
                // into the value the callback receives.
                callback.onResult(
                    restorationInfo.parseResult(
                        savedState.data,
                        savedState.resultCode,
                    ),
                )
            }
        } else if (Lifecycle.Event.ON_STOP == event) {
            savedStateCallbacks.remove(key)
        } else if (Lifecycle.Event.ON_DESTROY == event) {
            owner.release(key)
        }
    }
}
