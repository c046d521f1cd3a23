package com.CalreZa.KLNEKit.Manager

/**
 * Supplies application icons and labels to [KLICONManager], keyed by bundle
 * identifier. [KLICONManager] calls these only with a non-blank bundle identifier.
 */

interface KLICONProvider {

    /**
     * The icon data for the application whose identifier is [bundleId], or
     * `null` when it is unknown. [KLICONManager] stores it as a `.png` file
     * when an icon folder is set.
     */
    fun iconDataForBundleId(bundleId: String): ByteArray?

    /**
     * A display name for the application whose identifier is [bundleId], or
     * `null`. [KLICONManager] trims the answer and caches it when it is not empty.
     *
     * The default answers `null`.
     */
    fun labelForBundleId(bundleId: String): String? = null
}
