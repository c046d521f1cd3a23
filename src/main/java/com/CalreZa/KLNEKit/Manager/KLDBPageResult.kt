/*
 * One page of KLDBObject records, with a flag for more pages and a numeric cursor.
 */
package com.CalreZa.KLNEKit.Manager

data class KLDBPageResult(
    val objects: List<KLDBObject>,
    val hasMore: Boolean,
    val nextCursor: Long,
)
