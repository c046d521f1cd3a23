/*
 * Checked license failure that carries a numeric error code with its message.
 */
package app.license;

public final class LicenseCheckException extends Exception {
    public final int errorCode;

    public LicenseCheckException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
