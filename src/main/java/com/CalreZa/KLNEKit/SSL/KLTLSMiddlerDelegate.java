/*
 * Takes each decrypted client or server buffer and returns bytes; also notified on close.
 */
package com.CalreZa.KLNEKit.SSL;

public interface KLTLSMiddlerDelegate {
    void didClose();

    byte[] didDecryptClientData(byte[] buffer);

    byte[] didDecryptServerData(byte[] buffer);
}
