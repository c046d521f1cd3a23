/*
 * File metadata whose hashCode folds path, exists, sizeBytes, lastModified and loaded in that
 * order with multiplier 31; toString prints the fields under the name Info.
 */
package app.chute.core

data class FileInfo(
    val sizeBytes: Long,
    val path: String,
    val exists: Boolean,
    val loaded: Boolean,
    val lastModified: Long,
) {
    override fun hashCode(): Int {
        var result = path.hashCode()
        result = result * 31 + exists.hashCode()
        result = result * 31 + sizeBytes.hashCode()
        result = result * 31 + lastModified.hashCode()
        return result * 31 + loaded.hashCode()
    }

    override fun toString(): String =
        "Info(path=$path, exists=$exists, sizeBytes=$sizeBytes, lastModified=$lastModified, loaded=$loaded)"
}
