package com.CalreZa.KLNEKit.Manager;

import java.io.IOException;

import text.StringFormat;

/**
 * Extends IOException, so I/O catch blocks also receive it; the ceiling stays available as a
 * number through getCeiling.
 */
public final class KLRuleProviderPayloadTooLargeException extends IOException {

    private final long ceiling;

    public KLRuleProviderPayloadTooLargeException(long ceiling) {
        super(StringFormat.format(ceiling, "rule provider payload exceeds ", " bytes"));
        this.ceiling = ceiling;
    }

    public final long getCeiling() {
        return this.ceiling;
    }

}
