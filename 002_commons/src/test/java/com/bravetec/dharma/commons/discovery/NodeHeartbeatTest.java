/*
 * Runs a heartbeat sender and a heartbeat listener on a free local port. It checks that beats
 * reach a node registry even though one of the two destinations has a blank host. The registry is
 * a dynamic proxy that queues the first argument of every call, so the test reads the received
 * node infos from that queue.
 */
package com.bravetec.dharma.commons.discovery;

import static org.junit.Assert.assertEquals;

import com.bravetec.dharma.commons.util.Pair;

import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NodeHeartbeatTest {

    @Test
    public void heartbeatsReachTheRegistryPastAFailedDestination() throws Exception {
        final BlockingQueue<Object> beats = new LinkedBlockingQueue<Object>();
        INodeRegistry<?> registry = (INodeRegistry<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {INodeRegistry.class}, (proxy, method, args) -> beats.add(args[0]) ? args[0] : null);
        // Binding a datagram socket to port 0 lets the system pick a free port; it is closed at
        // once so the listener can bind it.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        NodeHeartbeatListeningService listener = new NodeHeartbeatListeningService();
        listener.addNodeRegistry(registry);
        listener.init(port, false);
        listener.start();
        // The anonymous subclass fixes the name and string form, so received beats can be compared
        // as text.
        NodeInfo info = new NodeInfo(new URL("http://127.0.0.1:8080/node")) {
            public String getName() {
                return "node1";
            }

            public String toString() {
                return getName() + "@" + url;
            }
        };
        // a blank host fails to start; the beats must still reach the other destination
        NodeHeartbeatService<NodeInfo> beater = new NodeHeartbeatService<NodeInfo>(
                Arrays.asList(new Pair<String, Integer>("", port), new Pair<String, Integer>("127.0.0.1", port)), 1, info, true);
        beater.start();
        try {
            // The first poll allows up to 30 seconds for startup; the second shows that beats keep
            // arriving.
            assertEquals("node1@http://127.0.0.1:8080/node", beats.poll(30, TimeUnit.SECONDS));
            assertEquals(info.toString(), beats.poll(5, TimeUnit.SECONDS));
        } finally {
            beater.stop();
            listener.stop();
        }
    }
}
