/*
 * Holds one selectable app language as a language tag, display name and country code.
 */
package app.language

data class AppLanguage(
    val tag: String,
    val nativeName: String,
    val countryCode: String
)
