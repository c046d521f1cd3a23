/*
 * Declares four forms in each direction: writing into a ByteArrayOutputStream with or without an
 * int count, returning a new array, and an All form that declares no checked exceptions.
 */
package com.CalreZa.KLNEKit.Shadowsocks.Crypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;

public interface KLSSCrypt {
    int getIvLength();

    int getKeyLength();

    void decrypt(byte[] payload, int bytesDecrypted, ByteArrayOutputStream bytes) throws IOException, InvalidAlgorithmParameterException;

    void decrypt(byte[] payload, ByteArrayOutputStream bytes) throws IOException, InvalidAlgorithmParameterException;

    byte[] decrypt(byte[] payload) throws InvalidAlgorithmParameterException;

    byte[] decryptAll(byte[] payload);

    void encrypt(byte[] payload, int bytesDecrypted, ByteArrayOutputStream bytes) throws IOException, InvalidAlgorithmParameterException;

    void encrypt(byte[] payload, ByteArrayOutputStream bytes) throws IOException, InvalidAlgorithmParameterException;

    /**
     * Unlike decrypt(byte[]), this array-returning form may also throw IOException.
     */
    byte[] encrypt(byte[] payload) throws IOException, InvalidAlgorithmParameterException;

    byte[] encryptAll(byte[] payload);
}
