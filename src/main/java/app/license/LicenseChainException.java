/*
 * Wraps a license exception together with a ConnectLinkFactory, reusing the wrapped exception's
 * message and keeping it as a typed cause field.
 */
package app.license;

public final class LicenseChainException extends Exception {
    public final ChuteLicenseException cause;

    public final ConnectLinkFactory source;

    public LicenseChainException(ConnectLinkFactory source, ChuteLicenseException cause) {
        super(cause.getMessage(), cause);
        this.source = source;
        this.cause = cause;
    }
}
