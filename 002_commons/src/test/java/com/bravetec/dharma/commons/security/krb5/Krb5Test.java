/*
 * Starts an in-process Kerby KDC on loopback once for the class, creates a client principal and a
 * service principal, and exports their keys to a keytab. JAAS logins then use that keytab in place
 * of passwords. One test runs the service side of a secure context on a worker thread and the
 * client side on the test thread, linked by a socket. The other test gets a service ticket
 * straight from a TGT and also from a token that carries serialized tickets.
 */
package com.bravetec.dharma.commons.security.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.security.DharmaSecurityToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.client.JaasKrbUtil;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Kerberos secure contexts and service tickets against a Kerby KDC on loopback. */
public class Krb5Test
{
    /**
     * The rule's folder holds the KDC work directory and the keytab. Because it wraps the whole
     * class, it is deleted only after stopKdc.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    /**
     * Both principals use the realm set in startKdc.
     */
    static final String CLIENT = "alice@TEST.REALM", SERVICE = "svc/localhost@TEST.REALM";
    /**
     * These are static so that both tests share one KDC and one keytab, set up in startKdc.
     */
    static SimpleKdcServer kdc;
    static File keytab;

    @BeforeClass
    public static void startKdc() throws Exception
    {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir.getRoot());
        kdc.setKdcHost("127.0.0.1");
        kdc.setKdcRealm("TEST.REALM");
        // UDP is off, so the KDC listens only on the TCP port picked below.
        kdc.setAllowUdp(false);
        // Binding port 0 makes the OS pick a free port, and the socket is closed again so the KDC
        // can bind that port itself.
        ServerSocket free = new ServerSocket(0);
        kdc.setKdcTcpPort(free.getLocalPort());
        free.close();
        // The KDC is initialised and started first, and then the principals are created and their
        // keys written to the keytab that login reads.
        kdc.init();
        kdc.start();
        keytab = new File(dir.getRoot(), "test.keytab");
        kdc.createAndExportPrincipals(keytab, CLIENT, SERVICE);
    }

    @AfterClass
    public static void stopKdc() throws Exception
    {
        kdc.stop();
    }

    /**
     * Each call gives a new LoginContext with its own Subject, logged in through the "krb5" entry
     * that JaasKrbUtil builds for this principal and keytab; no callback handler is needed because
     * the keytab supplies the key.
     */
    static LoginContext login(String principal) throws Exception
    {
        LoginContext lc = new LoginContext("krb5", null, null, JaasKrbUtil.useKeytab(principal, keytab));
        lc.login();
        return lc;
    }

    @Test
    public void contextsExchangeMessages() throws Exception
    {
        // Port 0 with a backlog of 1, bound only to loopback, is enough for the single client
        // connection in this test.
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The service side runs on its own thread because accept and its handshake block while the
        // client side drives the exchange from the test thread.
        Future<String> served = pool.submit(new Callable<String>()
        {
            public String call() throws Exception
            {
                Socket s = ss.accept();
                Krb5ServiceSecureContext svc = new Krb5ServiceSecureContext(SERVICE, s.getInputStream(), s.getOutputStream());
                svc.establishSecureContext(login(SERVICE));
                String got = new String(svc.receiveMessage(), "UTF-8");
                // The reply adds "re:" so the client can tell the service's answer apart from its
                // own message.
                svc.sendMessage(("re:" + got).getBytes("UTF-8"));
                svc.dispose();
                return got;
            }
        });
        Socket s = new Socket(ss.getInetAddress(), ss.getLocalPort());
        Krb5ClientSecureContext client = new Krb5ClientSecureContext(CLIENT, SERVICE, s.getInputStream(), s.getOutputStream(), true);
        client.establishSecureContext(login(CLIENT));
        client.sendMessage("hello".getBytes("UTF-8"));
        assertEquals("re:hello", new String(client.receiveMessage(), "UTF-8"));
        // get waits for the worker thread, and if the worker failed it throws that failure wrapped
        // in an ExecutionException, so a service-side error fails the test here.
        assertEquals("hello", served.get());
        client.dispose();
        s.close();
        ss.close();
        pool.shutdown();
    }

    @Test
    public void serviceTicketFromTgtAndToken() throws Exception
    {
        HashSet<KerberosTicket> tickets = new HashSet<KerberosTicket>(
                login(CLIENT).getSubject().getPrivateCredentials(KerberosTicket.class));
        // The first ticket is used as the TGT, and the assertion expects a service ticket for
        // SERVICE to be obtained from it.
        KerberosTicket tgt = tickets.iterator().next();
        assertEquals(SERVICE, Krb5ServiceTicketRetriever.getServiceTicket(tgt, SERVICE).getServer().getName());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(tickets);
        out.close();
        DharmaSecurityToken token = new DharmaSecurityToken();
        // The token stores the Base64 text of the Java-serialized ticket set, unflagged, under
        // "krb5tickets".
        token.addSecurityValue("krb5tickets", Base64.getEncoder().encode(bytes.toByteArray()), false);
        // Obtained from the token, the ticket must name SERVICE as its server and CLIENT as its
        // client.
        KerberosTicket ticket = Krb5ServiceTicketRetriever.getServiceTicket(token, SERVICE);
        assertEquals(SERVICE, ticket.getServer().getName());
        assertEquals(CLIENT, ticket.getClient().getName());

        try
        {
            // The casts choose between the two overloads, and each is expected to reject null with
            // an IllegalArgumentException.
            Krb5ServiceTicketRetriever.getServiceTicket((DharmaSecurityToken) null, SERVICE);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            Krb5ServiceTicketRetriever.getServiceTicket((KerberosTicket) null, SERVICE);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
    }
}
