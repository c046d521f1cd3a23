/*
 * Same page shape as KLDBPageResult, but with a nullable string cursor.
 */
package com.CalreZa.KLNEKit.Manager

data class KLDBProcessPageResult(
    val objects: List<KLDBObject>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
