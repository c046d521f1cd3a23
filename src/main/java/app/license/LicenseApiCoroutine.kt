/*
 * Runs one of two license calls chosen by kind: 0 binds the trimmed mail in argument to the
 * current certificate's id and pass, and any other value sends argument to verifyCode. Both
 * branches fetch the certificate from the service first.
 */
package app.license

class LicenseApiCoroutine(
    val kind: Int,
    private val service: LicenceService,
    val argument: String,
)
{

    suspend operator fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // A blank mail is rejected before any certificate lookup or network call.
                if (argument.isBlank()) {
                    throw IllegalArgumentException("License mail is blank")
                }
                val certificate = service.requireCertificate()
                val apiClient = service.apiClient
                apiClient.post(
                    apiClient.paths.bindAccount,
                    mapOf(
                        "mail" to argument.trim(),
                        "id" to certificate.id,
                        "pass" to certificate.pass,
                    ),
                )
                // Kind 0 returns Unit, while the other branch returns whatever verifyCode returns.
                Unit
            }

            else -> {
                val certificate = service.requireCertificate()
                service.apiClient.verifyCode(
                    certificate.id,
                    certificate.pass,
                    argument,
                )
            }
        }
    }
}
