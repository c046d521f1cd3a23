/*
 * Immutable holder for one HTTP request: target URL, method, headers, body bytes,
 * certificate-check flag and timeout in milliseconds.
 */
package com.CalreZa.KLNEKit.DNS

import java.net.URL

public class KLDoHPolicyRequest(
        public val url: URL,
        public val method: String,
        public val headers: Map<String, String>,
        public val body: ByteArray,
        public val skipCertVerify: Boolean,
        public val timeoutMillis: Long
)
