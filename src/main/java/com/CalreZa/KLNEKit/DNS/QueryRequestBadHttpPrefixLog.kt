/*
 * Supplies a fixed message for requests rejected with NXDOMAIN.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestBadHttpPrefixLog : Function0<String> {
    override fun invoke(): String = "Receive DNS request contains HTTP/HTTPS prefix, answered NXDOMAIN"
}
