/*
 * Runs one license call chosen by kind: 0 or 1 refresh, others fetch the account license.
 */
package app.ui

import app.license.LicenseService

class PollingJob(
    private val source: LicenseService,
    private val kind: Int
) {
    suspend fun poll() {
        when (kind) {
            0, 1 -> source.refreshLicense()
            else -> source.fetchAccountLicense()
        }
    }
}
