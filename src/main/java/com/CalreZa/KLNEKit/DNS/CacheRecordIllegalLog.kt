/*
 * Lazily yields the fixed message for a record refused from the cache as illegal.
 */
package com.CalreZa.KLNEKit.DNS

private class CacheRecordIllegalLog : () -> String {
    override fun invoke() = "Record not cached due to record illegal"
}
