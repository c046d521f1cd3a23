/*
 * Unchecked exception with no message and no cause, with suppression disabled and no stack trace
 * captured.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

public final class KLJQHalt extends RuntimeException {
    public KLJQHalt() {
        super((String) null, (Throwable) null, false, false);
    }
}
