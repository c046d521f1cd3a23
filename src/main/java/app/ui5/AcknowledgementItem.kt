package app.ui5

import androidx.annotation.StringRes

/**
 * A credited library: its name, licence and description string resources, and its url.
 */
data class AcknowledgementItem(
    val name: String,
    @param:StringRes val licenseRes: Int,
    @param:StringRes val descriptionRes: Int,
    val url: String
)
