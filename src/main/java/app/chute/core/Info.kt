/*
 * Snapshot of one database file: its path, size, modification time and whether it is open.
 */
package app.chute.core

data class Info(
    val path: String,
    val exists: Boolean,
    val sizeBytes: Long,
    val lastModified: Long,
    val loaded: Boolean,
)
