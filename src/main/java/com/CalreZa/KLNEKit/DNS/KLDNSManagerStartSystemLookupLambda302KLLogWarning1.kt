/*
 * Reports a failed system lookup. The throwable is rendered by its toString, which normally
 * includes the class name and message.
 */
package com.CalreZa.KLNEKit.DNS

class KLDNSManagerStartSystemLookupLambda302KLLogWarning1(private val questionSnapshot: KLDNSQuestion, private val throwable: Throwable) : () -> String {
                    override fun invoke(): String =
                        "[SYS]Fail for "+questionSnapshot.qname+"("+questionSnapshot.qtype+") due to: $throwable"
                }
