/*
 * Builds every IEncryptionService from one private CipherService class. The key bytes are hashed
 * with SHA-256 and the digest is cut to the cipher's key length. Each message or stream starts
 * with a new random IV and is then encrypted in CBC mode with PKCS5 padding. The string methods
 * add UTF-8 and Base64 on top of the byte methods, the stream methods write or read the IV before
 * wrapping the stream, and failures surface as SecurityException with a localized message.
 */
package com.bravetec.dharma.commons.security;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.RCDefaults;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Creates the encryption services: the default one (AES, with the key of the setting
 * dharma.encryption.key, which defaults to a built-in key, or with a given key) and the older
 * built-in one (DESede with a fixed key) that old repositories are re-encrypted from.
 * Output starts with a random IV.
 */
public class EncryptorFactory {

    private static final String DEFAULT_KEY = "dharma.default.encryption";
    private static final byte[] BUILT_IN_KEY = "dharma.builtin.encryption".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static IEncryptionService getDefaultEncryptionServ() {
        // The setting is looked up on each call, and the DEFAULT_KEY constant is used when the
        // setting is absent.
        return getDefaultEncryptionServ(RCDefaults.sharedInstance().getProperty("dharma.encryption.key", DEFAULT_KEY));
    }

    public static IEncryptionService getDefaultEncryptionServ(String key) {
        return getDefaultEncryptionServ(key.getBytes(StandardCharsets.UTF_8));
    }

    public static IEncryptionService getDefaultEncryptionServ(byte[] key) {
        // AES with a 16-byte key and a 16-byte IV, which matches the AES block size.
        return new CipherService("AES", 16, 16, key);
    }

    public static IEncryptionService getBuiltInEncryptionServ() {
        // DESede takes a 24-byte key and has an 8-byte block, hence the 8-byte IV.
        return new CipherService("DESede", 24, 8, BUILT_IN_KEY);
    }

    private static class CipherService implements IEncryptionService {

        private final String algorithm;
        private final int ivLength;
        private final SecretKeySpec key;

        CipherService(String algorithm, int keyLength, int ivLength, byte[] secret) {
            this.algorithm = algorithm;
            this.ivLength = ivLength;
            try {
                // Hashing lets a secret of any length fit the cipher: SHA-256 gives 32 bytes,
                // which are truncated to 16 for AES or to 24 for DESede.
                key = new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), keyLength), algorithm);
            } catch (GeneralSecurityException e) {
                throw new SecurityException(Dharma.msg("Dharma.security.EncryptorFactory.KeyError"), e);
            }
        }

        private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher;
        }

        private byte[] newIv() {
            byte[] iv = new byte[ivLength];
            RANDOM.nextBytes(iv);
            return iv;
        }

        /**
         * In both string methods, null maps to null instead of failing.
         */
        public String encrypt(String clearText) {
            if (clearText == null) return null;
            byte[] data = clearText.getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(encrypt(data, 0, data.length));
        }

        public String decrypt(String cipherText) {
            if (cipherText == null) return null;
            // trim removes surrounding whitespace, such as a trailing newline, which the strict
            // Base64 decoder would reject.
            byte[] data = Base64.getDecoder().decode(cipherText.trim());
            return new String(decrypt(data, 0, data.length), StandardCharsets.UTF_8);
        }

        public byte[] encrypt(byte[] data, int offset, int length) {
            byte[] iv = newIv();
            try {
                byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data, offset, length);
                // The layout is the IV followed by the ciphertext. For AES and 5 bytes of data, 16
                // bytes of IV plus one padded 16-byte block give 32 bytes.
                byte[] result = Arrays.copyOf(iv, ivLength + enc.length);
                System.arraycopy(enc, 0, result, ivLength, enc.length);
                return result;
            } catch (GeneralSecurityException e) {
                throw new SecurityException(Dharma.msg("Dharma.security.EncryptorFactory.EncryptError"), e);
            }
        }

        public byte[] decrypt(byte[] data, int offset, int length) {
            try {
                // Input shorter than an IV is reported through the same DecryptError message as a
                // bad key or bad padding.
                if (length < ivLength) throw new GeneralSecurityException("short input");
                byte[] iv = Arrays.copyOfRange(data, offset, offset + ivLength);
                return cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, offset + ivLength, length - ivLength);
            } catch (GeneralSecurityException e) {
                throw new SecurityException(Dharma.msg("Dharma.security.EncryptorFactory.DecryptError"), e);
            }
        }

        public InputStream getInputStream(InputStream in) {
            byte[] iv = new byte[ivLength];
            try {
                // readFully blocks until all the IV bytes arrive and throws EOFException if the
                // stream ends first; the returned stream then decrypts everything after the IV.
                new DataInputStream(in).readFully(iv);
                return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, iv));
            } catch (IOException | GeneralSecurityException e) {
                throw new SecurityException(Dharma.msg("Dharma.security.EncryptorFactory.DecryptError"), e);
            }
        }

        public OutputStream getOutputStream(OutputStream out) {
            byte[] iv = newIv();
            try {
                // The IV is written in the clear before the cipher stream, which is what
                // getInputStream reads first. The caller must close the returned stream so that
                // the final padded block is written.
                out.write(iv);
                return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, iv));
            } catch (IOException | GeneralSecurityException e) {
                throw new SecurityException(Dharma.msg("Dharma.security.EncryptorFactory.EncryptError"), e);
            }
        }
    }
}
