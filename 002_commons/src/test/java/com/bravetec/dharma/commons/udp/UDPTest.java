/*
 * Starts a UDP server and a UDP client on a free local port with the same codec, sends one message
 * and returns what the server's handler received. With the text-line codec the handler gets the
 * decoded string. With no codec it gets a buffer, which is turned into its hex dump.
 */
package com.bravetec.dharma.commons.udp;

import static org.junit.Assert.assertEquals;

import java.net.DatagramSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class UDPTest {

    @Test
    public void serverReceivesWhatClientWrites() throws Exception {
        assertEquals("hello", send(UDPBase.CodecType.TEXT_LINE, null, "hello"));
        // The bytes of "hi" are 0x68 and 0x69, so the hex dump reads "68 69".
        assertEquals("68 69", send(UDPBase.CodecType.NONE, "127.0.0.1", ByteBuffer.wrap("hi".getBytes("UTF-8"))));
    }

    private static Object send(UDPBase.CodecType codec, String serverHost, Object message) throws Exception {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
        UDPServer server = new UDPServer(new IHandler() {
            public void messageReceived(Object msg, IContext ctx) {
                received.add(msg instanceof ByteBuffer ? ((ByteBuffer) msg).getHexDump() : msg);
            }

            public void messageSent(Object msg, IContext ctx) {
            }
        }, false);
        server.init(false, codec);
        // Binding port 0 gets a free UDP port, and the socket is closed so the server can take
        // that port.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        server.startServer(serverHost, port);
        UDPClient client = new UDPClient(null, false);
        client.init(false, codec);
        client.startClient("127.0.0.1", port);
        try {
            client.writeMessage(message, 5000L);
            return received.poll(5, TimeUnit.SECONDS);
        } finally {
            client.stopClient();
            server.stopServer();
        }
    }
}
