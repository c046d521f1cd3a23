/*
 * Checked IOException for a rule provider payload larger than a byte ceiling. The ceiling appears
 * in the message and in getCeiling, e.g. 1024 gives "rule provider payload exceeds 1024 bytes".
 */
package com.CalreZa.KLNEKit.Manager;

import java.io.IOException;

public final class KLRuleProviderPayloadTooLargeException extends IOException {

    private final long ceiling;

    public KLRuleProviderPayloadTooLargeException(long ceiling) {
        super("rule provider payload exceeds " + ceiling + " bytes");
        this.ceiling = ceiling;
    }

    public final long getCeiling() {
        return this.ceiling;
    }

}
