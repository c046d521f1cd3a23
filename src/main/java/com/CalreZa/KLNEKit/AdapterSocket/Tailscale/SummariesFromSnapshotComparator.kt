/*
 * Compares KLTailscaleNodeSummary values only by their name field, with no secondary key.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import app.util2.Clamp

/** Orders node summaries by name. */
internal class SummariesFromSnapshotComparator() : Comparator<KLTailscaleNodeSummary> {
    override fun compare(first: KLTailscaleNodeSummary, second: KLTailscaleNodeSummary): Int {
        // The sign, and how equal names are handled, come entirely from Clamp.compare.
        return Clamp.compare(first.name, second.name)
    }
}
