package com.CalreZa.KLNEKit.Utils

/**
 * The host switch that KLVerifyState.hostOpen reads. Zero: this build has no host-open switch, so
 * the licence gate opens only for a licence that KLVerifyState has accepted.
 */
internal const val kl_sw_d: Long = 0L
