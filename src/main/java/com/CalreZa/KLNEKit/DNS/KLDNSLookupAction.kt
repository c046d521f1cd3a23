/*
 * Defers one of three KLDNSManager calls as a no-argument function. kind picks the call, and the
 * stored values are cast to that call's parameter types only when invoke runs, so a mismatch fails
 * there.
 */
package com.CalreZa.KLNEKit.DNS

@Suppress("UNCHECKED_CAST")
internal class KLDNSLookupAction(private val host: Any?, private val context: Any?, private val role: Any?, private val kind: Int) : () -> Any? {
	override fun invoke(): Any? {
		when (kind) {
		    0 -> return KLDNSManager.applyLocalRedirect(host as KLDNSManager.KLLocalRedirect, context as List<KLDNSUpstreamAddress>, role as KLDNSRecord)
		    1 -> return KLDNSManager.lookupHost(host as String, context as kotlin.jvm.internal.z_2, role as kotlin.jvm.internal.x_2)
		    else -> return KLDNSManager.queryUpstream(host as String, context as KLDNSRecordType, role as KLDNSUpstreamRole)
		}
	}
}
