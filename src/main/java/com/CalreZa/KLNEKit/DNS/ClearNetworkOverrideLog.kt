/*
 * Lazily yields the fixed message for a cleared network DNS override.
 */
package com.CalreZa.KLNEKit.DNS

private class ClearNetworkOverrideLog : () -> String {
    override fun invoke() = "Network DNS override cleared"
}
