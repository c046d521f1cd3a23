package com.CalreZa.KLNEKit.Manager

/** One page of process names, with the cursor of the next page if there is more. */
internal data class KLProcessPageResult(
    val processes: List<String>,
    val hasMore: Boolean,
    val nextCursor: String?,
)
