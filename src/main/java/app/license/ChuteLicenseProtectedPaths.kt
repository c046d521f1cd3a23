/*
 * Groups five path strings for receipt, account, binding and pass operations.
 */
package app.license

data class ChuteLicenseProtectedPaths(
    val verifyReceipt: String,
    val verifyAccount: String,
    val bindAccount: String,
    val verifyPass: String,
    val revokePass: String,
)
