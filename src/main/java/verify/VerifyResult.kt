package verify

/** The outcome of the onboarding wizard's server check. */
sealed interface VerifyResult

/** The check is running. */
object Verifying : VerifyResult

/** The server answered; [country] is where it stands (empty when unknown). */
data class VerifySuccess(val country: String) : VerifyResult

/** The server could not be reached. */
object VerifyFailed : VerifyResult
