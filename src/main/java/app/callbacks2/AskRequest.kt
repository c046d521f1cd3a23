/*
 * Wraps an Intent as a VpnPrepareResult, printed as Ask(intent=...).
 */
package app.callbacks2

import android.content.Intent

data class AskRequest(
    val intent: Intent,
) : VpnPrepareResult {
    override fun toString(): String = "Ask(intent=$intent)"
}
