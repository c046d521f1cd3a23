/*
 * Lazily yields the fixed message for a network change that makes cached answers be looked up
 * again.
 */
package com.CalreZa.KLNEKit.DNS

private class NetworkIdentityChangedLog : () -> String {
    override fun invoke() = "DNS: the network changed, cached answers are looked up again before they are trusted"
}
