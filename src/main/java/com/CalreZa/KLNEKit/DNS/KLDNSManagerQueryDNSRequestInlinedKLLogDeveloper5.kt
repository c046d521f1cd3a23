/*
 * Builds, on invoke, a developer line naming a query's upstream pool; role.element is read at that
 * moment, so later assignments show.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import kotlin.jvm.internal.Ref

class KLDNSManagerQueryDNSRequestInlinedKLLogDeveloper5(
    private val question: KLDNSQuestion,
    private val role: Ref.ObjectRef<KLDNSUpstreamRole>
) : Thunk<String> {

    override fun invoke() =
        "DNS qname=${question.qname} uses the ${role.element.name.lowercase()} pool"
}
