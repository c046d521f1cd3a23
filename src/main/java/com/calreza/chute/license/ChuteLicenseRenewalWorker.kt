package com.calreza.chute.license

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import androidx.work.WorkerParameters
import app.license.RenewalResult
import app.license.RenewalTrigger
import app.util2.runRenewalInternal
import java.util.concurrent.TimeUnit

/**
 * Background worker that renews the cached licence and retries a bounded
 * number of times when the renewal asks for it. The renewal itself is
 * app.util2.RenewalHelper (runRenewalInternal).
 */
class ChuteLicenseRenewalWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Both a missing "trigger" input and a name that is not a RenewalTrigger constant (valueOf
        // throws) become PERIODIC.
        val trigger = runCatching {
            RenewalTrigger.valueOf(
                inputData.getString("trigger")
                    ?: RenewalTrigger.PERIODIC.name
            )
        }.getOrDefault(RenewalTrigger.PERIODIC)

        // Any exception from the renewal is logged and treated as RETRY, so a crashed run also
        // counts toward MAX_ATTEMPTS.
        val result = runCatching { applicationContext.runRenewalInternal(trigger) }
            .getOrElse { error ->
                Log.w("ChuteLicense", "Licence renewal ($trigger) could not run", error)
                RenewalResult.RETRY
            }

        // runAttemptCount starts at 0, so attempts 0 through 7 request a retry. That is at most 8
        // retries and 9 runs, after which the worker returns success.
        return when {
            result != RenewalResult.RETRY -> Result.success()
            runAttemptCount < MAX_ATTEMPTS -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        /** Maximum run attempts before retries stop. */
        private const val MAX_ATTEMPTS = 8

        /** Constraints for renewal work: a connected network is required. */
        val renewalConfig: Constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /**
         * Hands a renewal that asked for a retry to WorkManager: one pending retry at a time (a
         * newer trigger replaces it), on a connected network, backing off exponentially from a
         * minute.
         */
        fun scheduleRetry(context: Context, trigger: RenewalTrigger) {
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                "chute_license_renewal_retry",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(ChuteLicenseRenewalWorker::class.java)
                    .setInputData(workDataOf("trigger" to trigger.name))
                    .setConstraints(renewalConfig)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1L, TimeUnit.MINUTES)
                    .build(),
            )
        }
    }
}
