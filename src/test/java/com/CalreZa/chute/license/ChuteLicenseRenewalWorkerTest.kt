package com.calreza.chute.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.license.LicenseRenewalScheduler
import app.license.RenewalResult
import app.license.RenewalTrigger
import app.util2.LicenseCheckPrefs
import com.calreza.chute.runWorker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChuteLicenseRenewalWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun withoutACertificateTheRenewalIsSkippedAndNeverRetried() {
        val input = workDataOf("trigger" to RenewalTrigger.NETWORK.name)
        assertEquals(ListenableWorker.Result.success(), runWorker(app, ChuteLicenseRenewalWorker::class.java, input))
        assertEquals(RenewalResult.SKIPPED, runBlocking { LicenseRenewalScheduler.runRenewal(app, RenewalTrigger.APP_START) })
        // No failed attempt is recorded and no retry is handed to WorkManager.
        assertFalse(LicenseCheckPrefs.getLicensePrefs(app).contains("last_failure_status"))
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("chute_license_renewal_retry").get().isEmpty())
    }
}
