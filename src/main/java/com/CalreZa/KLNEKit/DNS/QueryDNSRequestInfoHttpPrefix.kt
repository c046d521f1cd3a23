package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Info: a DNS request carrying an HTTP/HTTPS prefix was answered with NXDOMAIN. */
class QueryDNSRequestInfoHttpPrefix : Function0<String> {
    /**
     * This takes no question, so every call returns the same text.
     */
    override fun invoke(): String =
        "Receive DNS request contains HTTP/HTTPS prefix, answered NXDOMAIN"
}
