/*
 * Pairs a network selector with the adapter factory used when it matches.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.Configurations.Rules.KLNetworkSelector

class KLSSIDFactoryEntry(val selector: KLNetworkSelector, val factory: KLAdapterFactory)
