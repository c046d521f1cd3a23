package app.ui

import androidx.annotation.StringRes

/**
 * Holds metadata for one dependency acknowledgment row.
 * @param name dependency/project name.
 * @param licenseRes string resource id for license text.
 * @param descriptionRes string resource id for usage description.
 * @param url project/license URL.
 */
data class AcknowledgementItem(
    val name: String,
    @StringRes val licenseRes: Int,
    @StringRes val descriptionRes: Int,
    val url: String,
)
