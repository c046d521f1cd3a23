/*
 * IOException that carries a message and its underlying cause for licence code.
 */
package app.license;

import java.io.IOException;

public final class LicenseIoException extends IOException {
    public LicenseIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
