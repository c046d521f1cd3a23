/*
 * Result holder with a message, an optional IOException and a reachable flag. toIoException
 * reduces it to one IOException for the caller to throw.
 */
package app.license;

import java.io.IOException;

public final class LicenseCheckResult {
    public final String message;

    public final IOException error;

    public final boolean reachable;

    public LicenseCheckResult(String message, IOException error, boolean reachable) {
        this.message = message;
        this.error = error;
        this.reachable = reachable;
    }

    /**
     * A null error yields a new exception saying the server could not be reached. A
     * LicenseIoException whose cause is an IOException yields that cause. Anything else returns
     * the stored error unchanged.
     */
    public final IOException toIoException() {
        IOException lambda = error;
        if (lambda == null) {
            return new IOException("The license server could not be reached");
        }
        if (lambda instanceof LicenseIoException) {
            Throwable cause = lambda.getCause();
            IOException throwable;
            if (cause instanceof IOException) {
                throwable = (IOException) cause;
            } else {
                throwable = null;
            }
            if (throwable != null) {
                return throwable;
            }
        }
        return lambda;
    }
}
