/*
 * Builds, on demand, the warning that a cached .mmap DOMAIN-SET file is discarded, naming the file
 * and giving the probe's error text.
 */
package com.CalreZa.KLNEKit.Manager

import java.io.File

class LoadLocalCacheDiscardWarning(
    private val chosen: Pair<File, *>,
    private val probe: KLSuccinctDomainIndex.Companion.Probe
) : Function0<String> {
    override fun invoke() =
        "Discarding unusable cached .mmap DOMAIN-SET ${KLLogManager.boundedString(chosen.first.name, 96)}: ${probe.error}"
}
