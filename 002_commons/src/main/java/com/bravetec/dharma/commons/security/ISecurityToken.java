package com.bravetec.dharma.commons.security;

import java.util.Set;

import org.apache.commons.id.uuid.UUID;

/**
 * Named secret values of one identity. A raw value is the stored form: a leading byte (1 when
 * encrypted) followed by the value's bytes.
 */
public interface ISecurityToken {

    long getSerialVersionUID();

    UUID getSID();

    void setSID(UUID sid);

    void setEncryptionService(IEncryptionService encSvc);

    void addSecurityValue(String name, byte[] value, boolean encrypt) throws SecurityException;

    void deleteSecurityValue(String name) throws SecurityException;

    /** The clear value, or null when there is none. */
    byte[] getSecurityValue(String name) throws SecurityException;

    byte[] getRawValue(String name) throws SecurityException;

    void addRawValue(String name, byte[] value) throws SecurityException;

    Set<String> getSecurityValueKeys() throws SecurityException;
}
