package com.bravetec.dharma.commons.security;

import org.apache.commons.httpclient.HttpMethod;

public class AuthUtils {

    /**
     * Adds the caller's session cookies (a {@link SessionInfo} kept as the details of its acegi
     * authentication) and its credentials header, the default service's encryption of
     * "name:password", to a request.
     */
    public static void addSessionInfo(IDharmaAuthentication auth, HttpMethod method) {
        if (!(auth instanceof DharmaAuthentication)) {
            return;
        }
        Object details = ((DharmaAuthentication) auth).auth.getDetails();
        if (details instanceof SessionInfo) {
            for (String cookie : ((SessionInfo) details).getCookies()) {
                method.addRequestHeader("Cookie", cookie);
            }
        }
        Object password = ((DharmaAuthentication) auth).auth.getCredentials();
        method.setRequestHeader(Constants.HEADER_CREDENTIALS, EncryptorFactory.getDefaultEncryptionServ()
                .encrypt(auth.getQName() + ":" + (password == null ? "" : password)));
    }
}
