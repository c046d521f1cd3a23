/*
 * Runtime exception built without message or cause, with suppression and stack trace writing both
 * turned off.
 */
package com.CalreZa.KLNEKit.Configurations.Rules;

public final class KLJQStop extends RuntimeException {
    public KLJQStop() {
        super((String) null, (Throwable) null, false, false);
    }
}
