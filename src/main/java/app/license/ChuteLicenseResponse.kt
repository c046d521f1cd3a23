package app.license

/** HTTP status and body text of a license server response. */
data class ChuteLicenseResponse(
    val httpStatus: Int,
    val text: String,
)
