/*
 * Lazily reports a new cache record under the given key.
 */
package com.CalreZa.KLNEKit.DNS

private class CacheRecordNewLog(
    private val key: String,
) : () -> String {
    override fun invoke() = "New DNS cache record for $key"
}
