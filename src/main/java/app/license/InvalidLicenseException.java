/*
 * Unchecked license rejection that carries a ProfileValueHandler reason alongside its message.
 */
package app.license;

public final class InvalidLicenseException extends IllegalArgumentException {

    public final ProfileValueHandler reason;

    public InvalidLicenseException(ProfileValueHandler reason, String message) {
        super(message);
        this.reason = reason;
    }

}
