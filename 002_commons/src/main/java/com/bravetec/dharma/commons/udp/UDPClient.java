package com.bravetec.dharma.commons.udp;

import com.bravetec.dharma.commons.util.StringUtils;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Encapsulates a MINA UDP client
 */
public class UDPClient extends UDPBase {

	/** The host name or IP address of the peer*/
	protected InetSocketAddress peerAddress;
	/** The MINA connector */
	protected DatagramConnector connector;
	/** The current MINA IoSession for this client */
	protected IoSession clientSession;
	/** Whether or not the client has started successfully */
	protected boolean started;

	/**
	 * Constructs a UDP client.
	 * @param handler The IHandler that will handle incoming and outgoing messages
	 * @param closeOnError If {@code true}, this client will automatically close the
	 * connection if an exception is thrown by the handler
	 * @see #startClient(String, int)
	 */
	public UDPClient (IHandler handler, boolean closeOnError) {
		super(handler,closeOnError);
	}

	/**
	 * {@inheritDoc}
	 * @see UDPServer#init(boolean, CodecType)
	 */
	public void init (boolean useThreadPool, CodecType codec) {
		connector = new DatagramConnector();
		serviceConfig = connector.getDefaultConfig();

		if (!useThreadPool) {
			serviceConfig.setThreadModel(ThreadModel.MANUAL);
		}

		sessionConfig = (DatagramSessionConfig)
			((DatagramConnectorConfig) connector.getDefaultConfig())
			.getSessionConfig();
		initCodec(codec);
	}

	/**
	 * Starts the UDP client, sending and receiving messages to the specified peer
	 * @param serverNameOrAddr The host name or IP address of the peer
	 * @param serverPort The UDP port to which packets should be sent
	 */
	public synchronized void startClient (String serverNameOrAddr, int serverPort)
	{
		// If we're already started, don't try to restart
		if (started) {
			_log.warn("startClient(): client already started");
			return;
		}
		if ( StringUtils.isBlank(serverNameOrAddr))
		{
			throw new IllegalArgumentException("UDPClient: blank host");
		}

		peerAddress = new InetSocketAddress(serverNameOrAddr, serverPort);
		ConnectFuture future = connector.connect(peerAddress, handler);
		future.join();
		clientSession = future.getSession();
		started = true;
		_log.info("Started UDP client to "+peerAddress.toString());
	}

	/**
	 * Stops the UDP client
	 */
	public synchronized void stopClient() {
		// Don't try to stop it if it's not started!
		if (!started) {
			_log.warn("stopClient(): client has not been started");
			return;
		}

		clientSession.close();
		clientSession = null;
		_log.info("Stopped UDP client to "+peerAddress.toString());
		peerAddress = null;
		started = false;
	}

	public void writeMessage (Object message, Long timeoutMillis ) {
		writeMessage(clientSession, message, timeoutMillis);
	}
}
