/*
 * Declares how an ISecurityToken is written to and read from a stream or a byte array; the read
 * methods fill a token the caller passes in.
 */
package com.bravetec.dharma.commons.security;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface for serializing an <code>ISecurityToken</code>.
 */
public interface SecurityTokenSerializer {

    public void writeTokenOut(ISecurityToken token, OutputStream out);

    public void readTokenIn(ISecurityToken token, InputStream in);

    public byte[] writeTokenStorage(ISecurityToken token);

    public void readTokenStorage(ISecurityToken token, byte[] storage);

}
