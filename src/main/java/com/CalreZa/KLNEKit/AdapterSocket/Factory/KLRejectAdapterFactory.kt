package com.CalreZa.KLNEKit.AdapterSocket.Factory

/**
 * The sole REJECT factory; it always uses mode Reject.
 */
object KLRejectAdapterFactory : KLRejectFamilyAdapterFactory(KLRejectMode.Reject, "REJECT")
