package app.license

import android.content.Context
import android.os.SystemClock
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.util2.runRenewalInternal
import com.calreza.chute.ChuteApplication
import com.calreza.chute.license.ChuteLicenseRenewalWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.TimeUnit

object LicenseRenewalScheduler {

    private val running = AtomicBoolean(false)
    /** Started activities; the app is in the foreground while it is above zero. */
    internal val failureCount = AtomicInteger(0)
    private val lastRenewalTime = AtomicLong(0L)

    /**
     * Allows at most one launch per 30 seconds unless isFirstRun is set. elapsedRealtime keeps the
     * cooldown unaffected by wall-clock changes. The trigger is always APP_START.
     */
    fun launchRenewalIfDue(app: ChuteApplication, scope: CoroutineScope, isFirstRun: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // A value of 0 means nothing has launched yet, so no cooldown applies.
        val last = lastRenewalTime.get()
        val cooldownMs = 30_000L
        val sinceLast = now - last
        // Unless forced, skip when the previous launch is still within the cooldown
        if (!isFirstRun && last > 0L && sinceLast < cooldownMs) {
            return
        }
        // Stored before launching, so a renewal still in flight counts toward the cooldown.
        lastRenewalTime.set(now)

        scope.launch {
            runRenewal(app, RenewalTrigger.APP_START)
        }
    }

    /**
     * Schedules the periodic background renewal (every 12 h on a connected network); KEEP leaves
     * an existing schedule's timing alone.
     */
    fun schedule(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            "chute_license_periodic_renewal",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(ChuteLicenseRenewalWorker::class.java, 12L, TimeUnit.HOURS)
                .setConstraints(ChuteLicenseRenewalWorker.renewalConfig)
                .build(),
        )
    }

    /**
     * Runs a renewal; on RETRY hands the work over to the background worker.
     * Failures while scheduling the worker are ignored.
     */
    suspend fun runRenewal(
        app: Context,
        initialTrigger: RenewalTrigger,
    ): RenewalResult {
        val result = app.runRenewalInternal(initialTrigger)

        if (result == RenewalResult.RETRY) {
            runCatching {
                ChuteLicenseRenewalWorker.scheduleRetry(app, initialTrigger)
            }
        }
        return result
    }
}
