/*
 * Keeps named byte values in a map, each stored with a one-byte prefix that records whether the
 * rest is encrypted, so getSecurityValue knows whether to decrypt. The encryption service is
 * transient and looked up lazily, so after deserialization the default service is used unless
 * another one is set again. The raw accessors bypass both the prefix and the encryption.
 */
package com.bravetec.dharma.commons.security;

import com.bravetec.dharma.commons.util.UUIDUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.id.uuid.UUID;

/**
 * Security token keeping its values in memory, encrypted with the default encryption service
 * unless another one is set.
 */
public class DharmaSecurityToken implements ISecurityToken, Serializable {

    private static final long serialVersionUID = 2748040957100218321L;

    private UUID sid = UUIDUtil.getNewUUID();
    private final Map<String, byte[]> values = new HashMap<String, byte[]>();
    private transient IEncryptionService crypt;

    public long getSerialVersionUID() {
        return serialVersionUID;
    }

    public UUID getSID() {
        return sid;
    }

    public void setSID(UUID sid) {
        this.sid = sid;
    }

    public void setEncryptionService(IEncryptionService encSvc) {
        crypt = encSvc;
    }

    private IEncryptionService getCrypt() {
        if (crypt == null) crypt = EncryptorFactory.getDefaultEncryptionServ();
        return crypt;
    }

    public void addSecurityValue(String name, byte[] value, boolean encrypt) {
        // For example, a 3-byte value stored unencrypted becomes 4 bytes, {0, b0, b1, b2}; when
        // encrypted, the prefix is 1 and the service's output follows it.
        byte[] stored = encrypt ? getCrypt().encrypt(value, 0, value.length) : value;
        byte[] raw = new byte[stored.length + 1];
        raw[0] = (byte) (encrypt ? 1 : 0);
        System.arraycopy(stored, 0, raw, 1, stored.length);
        values.put(name, raw);
    }

    public void deleteSecurityValue(String name) {
        values.remove(name);
    }

    public byte[] getSecurityValue(String name) {
        byte[] raw = values.get(name);
        if (raw == null) return null;
        // An unencrypted value is returned as a copy without the prefix, so callers cannot change
        // the stored array through the result.
        return raw[0] == 1 ? getCrypt().decrypt(raw, 1, raw.length - 1) : Arrays.copyOfRange(raw, 1, raw.length);
    }

    public byte[] getRawValue(String name) {
        return values.get(name);
    }

    public void addRawValue(String name, byte[] value) {
        // The array is stored as given, so it must already start with the flag byte for
        // getSecurityValue to read it back correctly.
        values.put(name, value);
    }

    public Set<String> getSecurityValueKeys() {
        return values.keySet();
    }
}
