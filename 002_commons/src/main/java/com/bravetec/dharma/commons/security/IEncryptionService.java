package com.bravetec.dharma.commons.security;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encrypts and decrypts text, bytes and streams. Failures are {@link SecurityException}s.
 */
public interface IEncryptionService {

    /** Null gives null; otherwise Base64 text. */
    String encrypt(String clearText);

    String decrypt(String cipherText);

    byte[] encrypt(byte[] data, int offset, int length);

    byte[] decrypt(byte[] data, int offset, int length);

    /** Decrypts what a stream from {@link #getOutputStream(OutputStream)} wrote. */
    InputStream getInputStream(InputStream in);

    OutputStream getOutputStream(OutputStream out);
}
