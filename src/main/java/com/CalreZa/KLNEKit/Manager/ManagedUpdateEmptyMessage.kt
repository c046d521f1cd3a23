package com.CalreZa.KLNEKit.Manager

/** Reports an empty response under the same non-strict rule — skipped, not applied. */
internal class ManagedUpdateEmptyMessage : () -> String {
    
    /**
     * Fixed text: an empty download carries no exception, so there is nothing more to report.
     */
    override fun invoke(): String =
        "Managed config update skipped: download returned empty"
}
