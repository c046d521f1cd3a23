/*
 * An unchecked IllegalStateException that records the byte limit a URL request went past, readable
 * from its message or from getMaximumRequestSize().
 */
package com.CalreZa.KLNEKit.Network;

public final class KLURLSessionRequestTooLargeException extends IllegalStateException {

    private final long maximumRequestSize;

    public KLURLSessionRequestTooLargeException(long maximumRequestSize) {
        // Example: a limit of 1048576 gives the message "URL request exceeded 1048576 bytes".
        super("URL request exceeded " + maximumRequestSize + " bytes");
        this.maximumRequestSize = maximumRequestSize;
    }

    public long getMaximumRequestSize() {
        return maximumRequestSize;
    }
}
