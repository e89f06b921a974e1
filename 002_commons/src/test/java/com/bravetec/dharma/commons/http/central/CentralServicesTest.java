/*
 * Starts a stub central server holding one configuration space and two flows, then points the
 * config and headless run services at it through host, port and protocol properties. It checks
 * loading configuration, listing flows and running a flow, plus the failures for bad flow input
 * and a wrong password.
 */
package com.bravetec.dharma.commons.http.central;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.stubs.central.CentralServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.acegisecurity.GrantedAuthority;
import org.acegisecurity.userdetails.User;
import org.junit.Test;

public class CentralServicesTest {

    @Test
    public void configFlowListAndRunsComeFromTheServer() throws Exception {
        Properties space = new Properties();
        // The value holds XML special characters and a quote, so equality after loading shows they
        // survive the transfer unchanged.
        space.setProperty("mail.host", "a&<b>\"");
        Map<String, CentralServer.Flow> flows = new HashMap<String, CentralServer.Flow>();
        // Each flow maps its run parameters to a result string. Add Numbers parses x and y, so a
        // value that is not a number makes the flow throw.
        flows.put("/Library/Add Numbers", p -> String.valueOf(Integer.parseInt(p.get("x")) + Integer.parseInt(p.get("y"))));
        flows.put("/Library/Echo", p -> p.toString());
        CentralServer server = new CentralServer(Collections.singletonMap("main", space), flows, "admin", "s3cret");
        try {
            Properties settings = new Properties();
            settings.setProperty(CentralHttpService.REPAIRCENTRAL_HOST_PROP, "127.0.0.1");
            settings.setProperty(CentralHttpService.REPAIRCENTRAL_PORT_PROP, String.valueOf(server.getPort()));
            settings.setProperty(CentralHttpService.REPAIRCENTRAL_PROTO_PROP, "http");
            assertEquals(space, new ConfigDataService(settings).loadConfig("main"));

            RSHeadlessService rs = new RSHeadlessService(settings, user("s3cret"));
            assertArrayEquals(new String[] {"/Library/Add Numbers", "/Library/Echo"}, rs.listRSFlows().getFlows());
            Map<String, String> params = new HashMap<String, String>();
            params.put("x", "2");
            params.put("y", "3");
            ExecuteResponse run = rs.executeFlow("/Library/Add Numbers", params);
            assertEquals("5", run.getFlowResult());
            // The first run on this fresh server gets run id 1, and the report URL is built from
            // the server address, the /PAS/reports path and that id.
            assertEquals("1", run.getRunId());
            assertEquals("http://127.0.0.1:" + server.getPort() + "/PAS/reports/1", run.getReportURL());

            params.put("y", "three");
            try {
                rs.executeFlow("/Library/Add Numbers", params);
                fail();
            } catch (Exception e) {
                // The flow's NumberFormatException text reaches the caller at the end of the
                // exception message.
                assertTrue(e.getMessage(), e.getMessage().endsWith("For input string: \"three\""));
            }
            try {
                new RSHeadlessService(settings, user("wrong")).listRSFlows();
                fail();
            } catch (RSHeadlessException e) {
                // A wrong password is refused with code 401, carried on the exception.
                assertEquals(401, e.getCode());
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Builds an enabled admin user with no authorities; only the password differs between the
     * accepted caller and the refused one.
     */
    private static User user(String password) {
        return new User("admin", password, true, true, true, true, new GrantedAuthority[0]);
    }
}
