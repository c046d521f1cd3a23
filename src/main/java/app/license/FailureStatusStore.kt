/*
 * Holds the last failure status in a StateFlow that observers can collect, and persists it in
 * SharedPreferences.
 */
package app.license

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object FailureStatusStore {
    @Volatile
    var preferences: SharedPreferences? = null
    val failureStatus = MutableStateFlow<Int?>(null)

    val failureStatusFlow: StateFlow<Int?> = failureStatus.asStateFlow()

    val isUnlicensedStatus: Boolean
        get() = failureStatus.value == -997

    /**
     * A null status removes the key instead of storing a value. apply() saves in the background,
     * but the flow updates at once.
     */
    fun saveFailureStatus(storage: SharedPreferences, status: Int?) {
        preferences = storage
        val editor = storage.edit()
        (if (status == null) editor.remove("last_failure_status") else editor.putInt("last_failure_status", status)).apply()
        failureStatus.value = status
    }
}
