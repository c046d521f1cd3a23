/*
 * On invoke, BuilderFactory.concatFive builds a five-part message. It uses the policy name exactly
 * as given and the policy's tranOptions.fingerprint after KLLogManager.boundedString with 64.
 */
package com.CalreZa.KLNEKit.Configurations

import app.chute.tasks.BuilderFactory
import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

class RefusedFingerprintLog(private val policy: KLPolicy) : Thunk {
    override fun invoke(): String {
        return BuilderFactory.concatFive(
            "Policy ",
            this.policy.name,
            ": fingerprint '",
            KLLogManager.boundedString(this.policy.tranOptions.fingerprint, 64),
            "' is not supported; connections through this policy are refused"
        )
    }
}
