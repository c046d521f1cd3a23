/*
 * Holds a package name with its optional source path and label.
 */
package app.callbacks2

data class AndroidTunPackageMetadata(
    val packageName: String,
    val sourcePath: String?,
    val label: String?,
)
