/*
 * Declares a lookup that returns a value for a token key, given an authentication.
 */
package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.security.DharmaAuthentication;

public interface ISecureableSecurityToken
{
    public Object getSecurityValue(String tokenKey, DharmaAuthentication authentication);
}
