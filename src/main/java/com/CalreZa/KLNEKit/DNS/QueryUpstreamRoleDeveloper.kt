/*
 * Builds on invoke a developer note naming the upstream pool, taken as the role's name in
 * lowercase.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

class QueryUpstreamRoleDeveloper(private val question: KLDNSQuestion, private val role: Ref.ObjectRef<KLDNSUpstreamRole>) : Function0<String> {
    override fun invoke(): String {
        // role.element is read here, not at construction, so the text reflects whatever role the
        // ObjectRef holds when invoked.
        return "DNS qname=${question.qname} uses the ${role.element.name.lowercase()} pool"
    }
}
