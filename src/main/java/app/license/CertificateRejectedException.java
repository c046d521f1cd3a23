/*
 * Exception raised when the licence server's certificate is refused; it keeps the reason object
 * for callers.
 */
package app.license;

public final class CertificateRejectedException extends Exception {
    public final OptionStringAppender reason;

    public CertificateRejectedException(OptionStringAppender optionStringAppender, boolean notForRequest) {
        // When notForRequest is true the message leaves out the reason; otherwise the reason's
        // string form is appended.
        super(notForRequest ? "The certificate from the license server does not answer this request" : "The certificate from the license server was not accepted: " + optionStringAppender);
        this.reason = optionStringAppender;
    }
}
