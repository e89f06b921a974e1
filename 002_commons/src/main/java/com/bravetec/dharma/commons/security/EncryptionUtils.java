/*
 * Reads and writes properties files whose keys stay plain while their string values are encrypted.
 * Loading decrypts each value in place after parsing; storing encrypts each value into a new
 * Properties, so the caller's object is left unchanged. The file streams are closed in finally
 * blocks even when parsing or writing fails.
 */
package com.bravetec.dharma.commons.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Secure properties files: plain keys, each value encrypted.
 */
public class EncryptionUtils {

    public static Properties loadSecureProps(File file, IEncryptionService crypt) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        for (String key : props.stringPropertyNames()) {
            // Any exception thrown by decrypt propagates out of the loop, so no partly decrypted
            // Properties is returned.
            props.setProperty(key, crypt.decrypt(props.getProperty(key)));
        }
        return props;
    }

    public static void storeSecureProps(File file, IEncryptionService crypt, Properties props) throws IOException {
        Properties secure = new Properties();
        for (String key : props.stringPropertyNames()) {
            secure.setProperty(key, crypt.encrypt(props.getProperty(key)));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            secure.store(out, null);
        } finally {
            out.close();
        }
    }
}
