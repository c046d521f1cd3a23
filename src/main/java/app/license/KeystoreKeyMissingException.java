/*
 * Thrown when the given alias has no key in the Keystore.
 */
package app.license;

public final class KeystoreKeyMissingException extends Exception {
    public KeystoreKeyMissingException(String alias) {
        super("The licence storage key " + alias + " is not in the Keystore");
    }
}
