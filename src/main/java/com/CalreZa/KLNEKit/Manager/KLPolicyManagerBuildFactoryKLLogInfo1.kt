/*
 * Builds, each time it is invoked, a log line giving the policy name, the mono fingerprint and the
 * TLS preset, with an HTTP version summary.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

class KLPolicyManagerBuildFactoryKLLogInfo1(private val policy: KLPolicy) : () -> String {
    override fun invoke(): String {
        // The summary depends only on whether policy.tranOptions.fallsBackToHTTP1() returns true,
        // which gives the HTTP/1.1 wording.
        val tranSummary =
            if (policy.tranOptions.fallsBackToHTTP1())
                "HTTP/1.1 only when the server selects it"
            else "HTTP/2 only"
        return "Policy ${policy.name}: " +
            "fingerprint=mono, " +
            "HTTP/2 TLS from the uTLS safari preset (ALPN h2 + http/1.1, TLS 1.3; $tranSummary)"
    }
}
