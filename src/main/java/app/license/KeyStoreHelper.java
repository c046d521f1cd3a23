package app.license;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.SecretKey;

import kotlin.jvm.functions.Function0;

public final class KeyStoreHelper {
    public static final LicenseGate sharedHolder = new LicenseGate();
    public static volatile KeyStoreHelper INSTANCE;
    public static final Object lock = new Object();

    /**
     * Returns the secret key stored under alias in AndroidKeyStore, or else the provider's key.
     * The provider runs under the lock, so concurrent callers never overlap. Non-secret entries
     * are ignored, and this method does not store the provider's key.
     */
    public static SecretKey getOrCreateKey(String alias, Function0 provider) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        SecretKey key = null;
        synchronized (lock) {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            Key existing = ks.getKey(alias, null);
            if (existing instanceof SecretKey) {
                key = (SecretKey) existing;
            }
            if (key == null) {
                key = (SecretKey) provider.invoke();
            }
        }
        return key;
    }
}
