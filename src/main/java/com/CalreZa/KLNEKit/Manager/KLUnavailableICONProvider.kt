package com.CalreZa.KLNEKit.Manager

/** Fallback icon provider that has no icon data. */
object KLUnavailableICONProvider : KLICONProvider {
    /**
     * Returns null for every bundle id.
     */
    override fun iconDataForBundleId(bundleId: String): ByteArray? = null
}
