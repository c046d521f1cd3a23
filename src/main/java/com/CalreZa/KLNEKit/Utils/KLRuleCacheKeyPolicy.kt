/*
 * Holds a bitmask of the request fields that go into a rule cache key. Readers test bits through
 * boolean getters. Writers replace the mask or OR bits into it under a lock. The mask sits in an
 * immutable snapshot behind a volatile field, so reads need no lock.
 */
package com.CalreZa.KLNEKit.Utils

internal object KLRuleCacheKeyPolicy {

    /**
     * Each field is a distinct bit from 1 to 256, so FIELD_ALL is 511.
     */
    const val FIELD_SRC_IP = 1 shl 0
    const val FIELD_SRC_PORT = 1 shl 1
    const val FIELD_IN_PORT = 1 shl 2
    const val FIELD_URL = 1 shl 3
    const val FIELD_USER_AGENT = 1 shl 4
    const val FIELD_HOST_HEADER = 1 shl 5
    const val FIELD_DEST_PORT = 1 shl 6
    const val FIELD_PROTOCOL = 1 shl 7
    const val FIELD_ADDRESS = 1 shl 8
    const val FIELD_ALL =
        FIELD_SRC_IP or FIELD_SRC_PORT or FIELD_IN_PORT or FIELD_URL or
            FIELD_USER_AGENT or FIELD_HOST_HEADER or FIELD_DEST_PORT or
            FIELD_PROTOCOL or FIELD_ADDRESS

    data class Snapshot(
        val fieldMask: Int
    )

    /**
     * Snapshots are immutable and swapped whole, so a reader always sees one complete mask.
     */
    @Volatile
    private var snapshot = Snapshot(0)

    /**
     * Evaluated as (mask and bit) != 0. With mask 9, includeSrcIP and includeURL are true and the
     * others are false.
     */
    val includeSrcIP: Boolean
        get() = snapshot.fieldMask and FIELD_SRC_IP != 0

    val includeSrcPort: Boolean
        get() = snapshot.fieldMask and FIELD_SRC_PORT != 0

    val includeInPort: Boolean
        get() = snapshot.fieldMask and FIELD_IN_PORT != 0

    val includeURL: Boolean
        get() = snapshot.fieldMask and FIELD_URL != 0

    val includeUserAgent: Boolean
        get() = snapshot.fieldMask and FIELD_USER_AGENT != 0

    val includeHostHeader: Boolean
        get() = snapshot.fieldMask and FIELD_HOST_HEADER != 0

    val includeDestPort: Boolean
        get() = snapshot.fieldMask and FIELD_DEST_PORT != 0

    @Synchronized
    fun replace(fieldMask: Int) {
        snapshot = Snapshot(fieldMask = fieldMask)
    }

    fun reset() {
        replace(0)
    }

    /**
     * Synchronized so two concurrent merges cannot both read the old mask and lose bits. For
     * example, mask 1 with orField(8) becomes 9.
     */
    @Synchronized
    fun orField(fieldMask: Int) {
        if (fieldMask == 0) return
        snapshot = snapshot.copy(
            fieldMask = snapshot.fieldMask or fieldMask
        )
    }

    internal fun currentSnapshot(): Snapshot = snapshot
}
