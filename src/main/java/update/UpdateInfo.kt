/*
 * Describes one release: version, download URL, checksum, publish time, notes, mandatory flag.
 */
package update

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val sha256: String,
    val publishedAt: String,
    val releaseNotes: String,
    val mandatory: Boolean
)
