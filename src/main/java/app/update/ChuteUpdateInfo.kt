/*
 * Immutable description of one available release, with nullable fields for optional manifest
 * values.
 */
package app.update

data class ChuteUpdateInfo(
    val versionCode: Int,
    val versionName: String?,
    val downloadUrl: String?,
    val sha256: String?,
    val publishedAt: String?,
    val releaseNotes: String,
    val mandatory: Boolean,
)
