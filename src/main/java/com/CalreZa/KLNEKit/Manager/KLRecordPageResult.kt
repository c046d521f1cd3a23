package com.CalreZa.KLNEKit.Manager

/**
 * One page of records, with the cursor for the next page.
 */
data class KLRecordPageResult(

    /** The page's records. */
    val objects: List<KLDBObject>,

    /** Whether more records remain beyond this page. */
    val hasMore: Boolean,

    /** The next call's cursor. */
    val nextCursor: Long
)
