/*
 * Exception carrying the error count and summary of a rejected configuration.
 */
package app.onboarding

internal class QrConfigException(
    val errorCount: Int,
    val errorSummary: String,
) : IllegalArgumentException("QR code configuration has $errorCount error(s): $errorSummary")
