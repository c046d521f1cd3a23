/*
 * Lazily reports how many configured endpoints a transport dropped; the 64 cap is only in the
 * text, and dropped is printed as given.
 */
package com.CalreZa.KLNEKit.DNS

private class BoundedEndpointsTruncatedLog(
    private val label: String,
    private val dropped: Int,
) : () -> String {
    override fun invoke() = "$label endpoint list truncated: $dropped configured entries dropped beyond the 64-per-transport cap"
}
