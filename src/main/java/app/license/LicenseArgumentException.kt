/*
 * An IllegalArgumentException that also carries a FlushAction reason for callers.
 */
package app.license

internal class LicenseArgumentException(
    val reason: FlushAction,
    message: String,
) : IllegalArgumentException(message)
