package app.license

import android.util.Log
import com.calreza.chute.ChuteApplication
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the licence renewal made when the process launches and logs its outcome.
 *
 * Failures are only logged; they never reach the caller.
 */
internal class LicenseRenewalJob(private val application: ChuteApplication) {

    /**
     * Perform a single licence renewal.
     *
     * Logging covers:
     * - [RenewalResult.WITHDRAWN]: warn-level log.
     * - Any failure: warn-level log with the cause.
     */
    suspend fun run() {
        // runCatching also catches CancellationException, so a cancelled renewal is logged as a
        // failure here and never propagates to the caller.
        val outcome = runCatching {
            LicenseRenewalScheduler.runRenewal(application, RenewalTrigger.LAUNCH)
        }
        // getOrNull is null on failure, so only a successful WITHDRAWN result reaches the warning.
        when (outcome.getOrNull()) {
            RenewalResult.WITHDRAWN -> Log.w("ChuteApplication", "Licence withdrawn by the server")
            else -> Unit
        }
        outcome.exceptionOrNull()?.let { failure ->
            Log.w("ChuteApplication", "Licence check with the server failed", failure)
        }
    }

    companion object {
        /** Set once this process has set up its renewal schedule, watchers and receivers. */
        val started = AtomicBoolean(false)
    }
}
