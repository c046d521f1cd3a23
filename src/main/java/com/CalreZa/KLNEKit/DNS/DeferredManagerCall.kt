/*
 * Wraps one KLDNSManager.resolveLocalRedirect call and its arguments as a no-argument function.
 * The two Ref holders are the same objects the creator passed in, so any change made during the
 * call is visible to the creator.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.internal.Ref

/** Deferred call into [KLDNSManager] carrying the captured local-redirect state. */
class DeferredManagerCall(
    val flags: Int,
    val redirect: KLDNSManager.KLLocalRedirect,
    val hostRef: Ref.ObjectRef<String?>,
    val host: String,
    val ips: List<KLIP>,
    val serviceRef: Ref.ObjectRef<KLDoHService?>,
    val service: String,
) : () -> Unit {
    /**
     * Passes the fields in declaration order, and each invocation repeats the whole call.
     */
    override fun invoke() {
        KLDNSManager.resolveLocalRedirect(
            flags,
            redirect,
            hostRef,
            host,
            ips,
            serviceRef,
            service,
        )
    }
}
