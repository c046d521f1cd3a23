/*
 * Fixed message logged when a network change notification is received.
 */
package com.CalreZa.KLNEKit.Manager

class NetworkChangedLog : () -> String { override fun invoke() = "Network changed notification received." }
