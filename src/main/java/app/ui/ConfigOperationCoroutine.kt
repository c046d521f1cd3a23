/*
 * Runs one suspendable operation picked by kind, casting the untyped constructor arguments to what
 * that operation needs. Kind 0 reads an email and a purchase ID from two Compose states and passes
 * them to license activation. Kind 1 always throws. Any other kind passes input and secondary to
 * the service object.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.billing.LicenseBillingClient
import app.license.LicenseService

class ConfigOperationCoroutine(
    private val service: Any,
    private val input: Any?,
    private val secondary: Any?,
    private val kind: Int,
) : suspend () -> Unit {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke() {
        when (kind) {
            0 -> {
                // An argument of the wrong type for its kind fails right here with
                // ClassCastException, before any work starts.
                val licenseService = service as LicenseService
                val emailInput = input as MutableState<String>
                val purchaseIdInput = secondary as MutableState<String>
                // Trimming strips leading and trailing whitespace from typed text, such as a
                // newline left by pasting, before activation.
                val email = emailInput.value.trim()
                val purchaseId = purchaseIdInput.value.trim()
                licenseService.activateLicense(email, purchaseId)
            }
            1 -> {
                // This build has no store billing, so a purchase request always fails.
                service as LicenseBillingClient
                throw IllegalStateException("Store purchases are unavailable in the direct distribution")
            }
            else -> {
                val state = service as j6.q_2<Any?>
                state.s(input)
                androidx.compose.material3.internal.a_2.a(
                    s0.h_2(state, 1),
                    q0.e_2(secondary as Function4<*, *, *, *, *>, state, null, 4),
                )
            }
        }
    }
}
