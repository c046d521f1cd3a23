/*
 * Renews the licence certificate and stores each outcome in shared preferences. validate decides
 * from the licence state, the last answer time and the trigger whether to renew. It serializes
 * renewals through a companion mutex and publishes progress through a state flow. renew maps
 * success or each exception to a RenewalResult plus stored failure status and notice, and
 * notifyStatus adds a notice after automatic retries.
 */
package app.license

import android.content.SharedPreferences
import app.util2.LicenseCheckPrefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class LicenseManager2(
    private val config: LicenseManager,
    private val scope: LicenceService,
    private val prefs: SharedPreferences
) {
    /**
     * Read once per validate call, so the freshness checks and the recorded answer time share one
     * instant.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }

    suspend fun renew(timeoutMillis: Long): RenewalResult {
        try {
            // A failure here skips the success writes below and lands in one of the catch
            // branches.
            withContext(scope.workContext) { pullCertificate(scope) }
            // The value passed as timeoutMillis is recorded as the last answer; validate passes
            // its current clock reading.
            LicenseCheckPrefs.saveLastAnswer(prefs, config.current().keyId, timeoutMillis)
            FailureStatusStore.saveFailureStatus(prefs, null)
            NoticeStore.clearResolvedNotice(prefs)
            return RenewalResult.RENEWED
        } catch (e: LicenseChainException) {
            FailureStatusStore.saveFailureStatus(prefs, null)
            NoticeStore.recordNotice(prefs, e.source, null)
            return RenewalResult.WITHDRAWN
        } catch (e: ChuteLicenseException) {
            FailureStatusStore.saveFailureStatus(prefs, e.code)
            return RenewalResult.RETRY
        } catch (e: CertificateRejectedException) {
            // -997 marks a rejection caused by a clock anomaly
            val status = if (e.reason == LicenseState.CLOCK_ANOMALY) {
                -997
            } else {
                // Other rejection reasons store status 2, while unexpected exceptions below store
                // 1.
                2
            }
            FailureStatusStore.saveFailureStatus(prefs, status)
            return RenewalResult.RETRY
        } catch (e: LicenseArgumentException) {
            // Argument errors leave the stored status and notices unchanged.
            return RenewalResult.REFUSED
        } catch (e: Exception) {
            FailureStatusStore.saveFailureStatus(prefs, 1)
            return RenewalResult.RETRY
        }
    }

    suspend fun validate(trigger: RenewalTrigger): RenewalResult {
        val q = config.current()
        if (!q.hasUsableStatus()) return RenewalResult.SKIPPED
        val now = clock()
        val lastAnswer = prefs.getLong("last_answer_millis", 0L)
        val unlicensed = FailureStatusStore.isUnlicensedStatus()
        if (!q.hasUsableStatus()) return RenewalResult.SKIPPED
        val expires = q.expiresAtMillis
        // A valid pro licence that was confirmed recently needs no automatic renewal
        val freshRecently = trigger != RenewalTrigger.MANUAL &&
            q.status == LicenseStatus.PRO &&
            !q.isExpiredAt(now) &&
            !q.isClockAnomaly(now) &&
            (q.trial || expires <= 0L || expires - now >= 7L * 24 * 60 * 60 * 1000) &&
            !unlicensed &&
            lastAnswer > 0L && lastAnswer <= now &&
            now - lastAnswer < if (trigger == RenewalTrigger.LAUNCH) 30L * 60_000L else 12L * 60 * 60_000L
        // Skipping needs a PRO licence with trial, no expiry or at least 7 days (604,800,000 ms)
        // left, and a last answer under 30 minutes (1,800,000 ms) old for LAUNCH or under 12 hours
        // (43,200,000 ms) for other automatic triggers.
        if (freshRecently) return RenewalResult.SKIPPED
        // Manual renewals wait for the mutex, while automatic ones return SKIPPED if another
        // renewal holds it.
        if (trigger == RenewalTrigger.MANUAL) mutex.lock() else if (!mutex.tryLock()) return RenewalResult.SKIPPED
        try {
            state.update { RenewalProgress(inFlight = true, finished = it.finished) }
            val result = renew(now)
            if (result == RenewalResult.RETRY && trigger != RenewalTrigger.MANUAL) notifyStatus(q, now)
            return result
        } finally {
            // Runs even if renew throws, so the mutex is released and finished grows by one per
            // locked attempt.
            state.update { RenewalProgress(inFlight = false, finished = it.finished + 1) }
            mutex.unlock()
        }
    }

    /**
     * Records only the first match: clock anomaly or unlicensed status, then needed upgrade, then
     * expired licence.
     */
    fun notifyStatus(q: LicenseState2, now: Long) {
        val anomaly = q.isClockAnomaly(now)
        val b = q.certificate
        if (anomaly || FailureStatusStore.isUnlicensedStatus()) {
            NoticeStore.recordNotice(prefs, ConnectLinkFactory.CLOCK, b)
        } else if (q.needsUpgrade) {
            NoticeStore.recordNotice(prefs, ConnectLinkFactory.NEEDS_UPGRADE, b)
        } else if (q.isExpiredLicense(now)) {
            NoticeStore.recordNotice(prefs, ConnectLinkFactory.NEEDS_REFRESH, b)
        }
    }

    companion object {
        /**
         * Companion members are shared by every instance, so all managers serialize on one mutex.
         */
        val mutex: Mutex = Mutex()
        val state: MutableStateFlow<RenewalProgress> = MutableStateFlow(RenewalProgress(inFlight = false, finished = 0))
        val readOnlyState: StateFlow<RenewalProgress> = state.asStateFlow()
    }
}
