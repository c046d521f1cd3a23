package app.license;

import text.StringFormat;

/**
 * The alias is placed between the two fixed message fragments.
 */
public final class KeystoreKeyMissingException extends Exception {
    public KeystoreKeyMissingException(String alias) {
        super(StringFormat.format("The licence storage key ", alias, " is not in the Keystore"));
    }
}
