/*
 * Serves the repository over HTTP. The servlet forwards each request whose service parameter is
 * "repo" to an HttpRepoService chain and answers 404 to all others. start builds an embedded Jetty
 * server with a sign-in filter in front of the servlet; the filter decrypts the credentials header
 * with the default encryption service. The chain is created in init and ended in destroy, so the
 * container must initialize the servlet before it serves.
 */
package com.bravetec.dharma.commons.repo.servlet;

import com.bravetec.dharma.commons.http.IChainedHttpService;
import com.bravetec.dharma.commons.security.Constants;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.security.EncryptorFactory;
import com.bravetec.dharma.commons.security.GroupTemplate;
import com.bravetec.dharma.commons.security.IGroup;
import com.bravetec.stubs.signin.SignInFilter;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.acegisecurity.providers.UsernamePasswordAuthenticationToken;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * Serves the repository at /PAS/studio?service=repo&amp;... through the chain of http services.
 * main starts it on 127.0.0.1, at the port of the setting dharma.repo.server.port (8080).
 */
public class HttpRepoServlet extends HttpServlet {

    private IChainedHttpService chain;

    public void init() throws ServletException {
        chain = new HttpRepoService();
        chain.init();
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // A request without service=repo, including one with no service parameter at all, gets 404
        // and never reaches the chain.
        if ("repo".equals(request.getParameter("service")))
            chain.service(request, response, getServletContext());
        else
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    public void destroy() {
        chain.destroy();
    }

    /** Starts a server on 127.0.0.1 at port (0 for a free one); the sign-in takes any "name:password". */
    public static Server start(int port) throws Exception {
        Server server = new Server();
        SelectChannelConnector connector = new SelectChannelConnector();
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        Context context = new Context(server, "/PAS", Context.SESSIONS);
        context.addFilter(new FilterHolder(new SignInFilter(Constants.HEADER_CREDENTIALS, Constants.AUTH_CONTEXT_KEY,
                Constants.AUTHENTICATED_KEY, new SignInFilter.SignIn() {
                    public Object authenticate(String credentials) {
                        // split with a limit of 2 keeps any colons after the first one in the
                        // password, so "u:a:b" gives name "u" and password "a:b". Text with no
                        // colon gives one element, and the sign-in returns null.
                        String[] user = EncryptorFactory.getDefaultEncryptionServ().decrypt(credentials).split(":", 2);
                        if (user.length < 2)
                            return null;
                        return new DharmaAuthentication(new UsernamePasswordAuthenticationToken(user[0], user[1]),
                                new IGroup[] {GroupTemplate.ADMIN_TEMPL});
                    }
                })), "/*", Handler.DEFAULT);
        context.addServlet(new ServletHolder(new HttpRepoServlet()), "/studio");
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        // The port comes from the dharma.repo.server.port system property, or 8080 when it is
        // unset. The printed URL uses the connector's actual local port, which differs from the
        // request when 0 was given.
        Server server = start(Integer.getInteger("dharma.repo.server.port", 8080));
        System.out.println("http://127.0.0.1:" + server.getConnectors()[0].getLocalPort());
        server.join();
    }
}
