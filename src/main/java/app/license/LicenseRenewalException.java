/*
 * Plain checked exception built from a message and an optional cause.
 */
package app.license;

public final class LicenseRenewalException extends Exception {
    public LicenseRenewalException(String message, Throwable cause) {
        super(message, cause);
    }

    public LicenseRenewalException(String message) {
        super(message);
    }
}
