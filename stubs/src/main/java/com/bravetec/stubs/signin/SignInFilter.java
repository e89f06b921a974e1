// Stand-in for the sign-in of the server that hosts the repository service: a request carrying the
// credentials header signs its session in with what the given sign-in makes of the header's value.
package com.bravetec.stubs.signin;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class SignInFilter implements Filter {

    /** Makes the authentication that the session keeps of a credentials header value. */
    public interface SignIn {
        Object authenticate(String credentials);
    }

    private final String header;
    private final String authKey;
    private final String authenticatedKey;
    private final SignIn signIn;

    public SignInFilter(String header, String authKey, String authenticatedKey, SignIn signIn) {
        this.header = header;
        this.authKey = authKey;
        this.authenticatedKey = authenticatedKey;
        this.signIn = signIn;
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String credentials = ((HttpServletRequest) request).getHeader(header);
        if (credentials != null) {
            HttpSession session = ((HttpServletRequest) request).getSession(true);
            session.setAttribute(authKey, signIn.authenticate(credentials));
            session.setAttribute(authenticatedKey, Boolean.TRUE);
        }
        chain.doFilter(request, response);
    }

    public void init(FilterConfig config) {
    }

    public void destroy() {
    }
}
