/*
 * Builds a four-part message with StringFormat.concatFour from the policy group's name and a
 * provider name. Each of the two names goes through KLLogManager.redactedString with 64.
 */
package com.CalreZa.KLNEKit.Configurations

import functions.Thunk
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.internal.Ref
import format.StringFormat

/**
 * providerName is read only inside invoke, so the message shows whatever its element holds at that
 * moment. An element that is not a String fails the as String cast.
 */
class PolicyPathProviderLog(
    private val group: KLPolicyGroup,
    private val providerName: Ref.ObjectRef<*>
) : Thunk {
    override fun invoke(): String {
        return StringFormat.concatFour(
            "Policy group ",
            KLLogManager.redactedString(
                this.group.name,
                64
            ),
            " policy-path materialized as proxy provider ",
            KLLogManager.redactedString(this.providerName.element as String, 64)
        )
    }
}
