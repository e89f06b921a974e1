/*
 * Shared key names for credentials, host and client id, plus the credentials header name and the
 * keys under which authentication context, authenticated state and the SPNEGO handler are stored.
 */
package com.bravetec.dharma.commons.security;

public class Constants {
    /**
     * Username and Password Key
     */
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";
    public static final String HEADER_CREDENTIALS = "X-HPOO-LC";
    
    /**
     * Host and Client Id Key
     */
    public static final String HOST_KEY = "host"; 
    public static final String CLIENTID_KEY = "clientid";
        
    public static final String AUTH_CONTEXT_KEY = "__authetication__";
    public static final String AUTHENTICATED_KEY = "__authenticated__";
    public static final String SPNEGO_HANDLER_KEY = "__spnego_handler__";
}
