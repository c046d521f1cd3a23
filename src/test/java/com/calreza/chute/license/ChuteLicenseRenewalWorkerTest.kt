package com.calreza.chute.license

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import app.license.RenewalTrigger
import app.util2.LicenseCheckPrefs
import com.calreza.chute.runWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChuteLicenseRenewalWorkerTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun withoutACertificateTheRenewalWorkIsDoneWithoutARetry() {
        val input = workDataOf("trigger" to RenewalTrigger.NETWORK.name)
        // Nothing to renew: the work ends (no retry), and no failed attempt is recorded.
        assertEquals(ListenableWorker.Result.success(), runWorker(app, ChuteLicenseRenewalWorker::class.java, input))
        assertFalse(LicenseCheckPrefs.getLicensePrefs(app).contains("last_failure_status"))
    }
}
