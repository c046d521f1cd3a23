/*
 * Builds a message for a semaphore timeout during a rule check, using the session's host and IP
 * address.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Network.KLConnectSession

class GatedRuleTimeout(private val session: KLConnectSession) : () -> String {
    override fun invoke(): String = "Session: ${session.host}(${session.ipAddress}) rule check fail, semaphore timeout."
}
