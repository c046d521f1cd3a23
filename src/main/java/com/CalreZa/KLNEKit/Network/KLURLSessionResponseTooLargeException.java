/*
 * An unchecked IllegalStateException that records the byte limit a URL response went past,
 * readable from its message or from getMaximumResponseSize().
 */
package com.CalreZa.KLNEKit.Network;

public final class KLURLSessionResponseTooLargeException extends IllegalStateException {

    private final long maximumResponseSize;

    public KLURLSessionResponseTooLargeException(long maximumResponseSize) {
        // Example: a limit of 4096 gives the message "URL response exceeded 4096 bytes".
        super("URL response exceeded " + maximumResponseSize + " bytes");
        this.maximumResponseSize = maximumResponseSize;
    }

    public long getMaximumResponseSize() {
        return maximumResponseSize;
    }
}
