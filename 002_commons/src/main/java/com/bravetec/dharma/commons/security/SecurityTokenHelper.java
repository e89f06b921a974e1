/*
 * Serializes a security token to a binary stream and restores it into an existing token, with
 * byte-array variants built on the stream ones; the static methods route through one shared
 * instance. Values travel in their raw stored form, leading flag byte included. Reading needs a
 * token whose serial version equals the one written.
 */
package com.bravetec.dharma.commons.security;

import com.bravetec.dharma.commons.util.Dharma;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.id.uuid.UUID;

/**
 * Writes and reads security tokens: the token's serial version, its SID, then each key with its
 * raw value.
 */
public class SecurityTokenHelper implements SecurityTokenSerializer {

    private static final SecurityTokenSerializer SERIALIZER = new SecurityTokenHelper();

    public static void writeOut(ISecurityToken token, OutputStream out) {
        SERIALIZER.writeTokenOut(token, out);
    }

    public static void readIn(ISecurityToken token, InputStream in) {
        SERIALIZER.readTokenIn(token, in);
    }

    /** The value as UTF-8 text, or null when there is none. */
    public static String getSecurityValue(ISecurityToken token, String name) {
        byte[] value = token.getSecurityValue(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public void writeTokenOut(ISecurityToken token, OutputStream out) {
        try {
            DataOutputStream data = new DataOutputStream(out);
            // Layout: a long version, the SID as a modified-UTF-8 string, an int count, then for
            // each key its UTF name, an int length and the raw bytes. A key whose encoded form
            // exceeds 65535 bytes makes writeUTF throw, which surfaces as the write
            // SecurityException.
            data.writeLong(token.getSerialVersionUID());
            data.writeUTF(token.getSID().toString());
            data.writeInt(token.getSecurityValueKeys().size());
            for (String key : token.getSecurityValueKeys()) {
                byte[] raw = token.getRawValue(key);
                data.writeUTF(key);
                data.writeInt(raw.length);
                data.write(raw);
            }
            // Flushes rather than closes, leaving the caller's stream open for further use.
            data.flush();
        } catch (IOException e) {
            throw new SecurityException(Dharma.msg("Dharma.security.SecurityTokenHelper.WriteError"), e);
        }
    }

    public void readTokenIn(ISecurityToken token, InputStream in) {
        try {
            DataInputStream data = new DataInputStream(in);
            // The version is checked first, so a token of another version never takes on any
            // values.
            if (data.readLong() != token.getSerialVersionUID()) {
                throw new SecurityException(Dharma.msg("Dharma.security.SecurityTokenHelper.VersionError"));
            }
            token.setSID(new UUID(data.readUTF()));
            // Reads exactly as many entries as the count says; a stream that ends early makes
            // readUTF or readFully throw EOFException, reported as the read SecurityException
            // after the earlier values were already added.
            for (int i = data.readInt(); i > 0; i--) {
                String key = data.readUTF();
                byte[] raw = new byte[data.readInt()];
                data.readFully(raw);
                token.addRawValue(key, raw);
            }
        } catch (IOException e) {
            throw new SecurityException(Dharma.msg("Dharma.security.SecurityTokenHelper.ReadError"), e);
        }
    }

    public byte[] writeTokenStorage(ISecurityToken token) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTokenOut(token, out);
        return out.toByteArray();
    }

    public void readTokenStorage(ISecurityToken token, byte[] storage) {
        readTokenIn(token, new ByteArrayInputStream(storage));
    }
}
