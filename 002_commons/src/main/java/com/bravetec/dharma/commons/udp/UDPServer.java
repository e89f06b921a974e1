package com.bravetec.dharma.commons.udp;

import com.bravetec.dharma.commons.util.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Encapsulates a MINA UDP server
 */
public class UDPServer extends UDPBase {

	/** The MINA acceptor */
	protected DatagramAcceptor acceptor;
	/** Whether or not the server has started successfully */
	protected boolean started = false;

	/**
	 * Constructs a UDP server.
	 * @param handler The IHandler that will handle incoming and outgoing messages
	 * @param closeOnError If {@code true}, this server will automatically close the
	 * connection if an exception is thrown by the handler
	 * @see #startServer(String, int)
	 */
	public UDPServer(IHandler handler, boolean closeOnError) {
		super(handler,closeOnError);
	}
	/**
	 * Initializes the UDP server for listening
	 * @param useThreadPool If {@code true}, this server will use a thread pool for handling
	 * incoming and outgoing messages, otherwise it will handle them all in a single thread
	 * @param codec The codec used to convert between raw bytes and message objects
	 */
	public void init(boolean useThreadPool, CodecType codec) {
		acceptor = new DatagramAcceptor();
		serviceConfig = acceptor.getDefaultConfig();
		((DatagramAcceptorConfig)serviceConfig).setDisconnectOnUnbind(true);

		if (!useThreadPool) {
			serviceConfig.setThreadModel(ThreadModel.MANUAL);
		}

		sessionConfig = (DatagramSessionConfig)
					((DatagramAcceptorConfig) acceptor.getDefaultConfig())
					.getSessionConfig();

		initCodec(codec);
	}

	/**
	 * Starts the UDP server on the given host/port
	 * @param serverNameOrAddr The address on which the server should listen
	 * @param serverPort The UDP port on which the server should listen
	 * @throws IOException
	 */
	public synchronized void startServer(String serverNameOrAddr, int serverPort)
	throws IOException
	{
		// If we're already started, don't try to restart
		if (started) {
			_log.warn("startServer(): server already listening on UDP port "+serverPort);
			return;
		}

		_log.info("Starting UDP server on port "+serverPort);

		if ( StringUtils.isBlank(serverNameOrAddr)) {
			acceptor.bind(new InetSocketAddress(serverPort), handler);
		} else {
			acceptor.bind(new InetSocketAddress(serverNameOrAddr, serverPort), handler);
		}
		started = true;
		_log.info("Listening on UDP port " +serverPort);
	}

	/**
	 * Stops the UDP server from listening
	 */
	public synchronized void stopServer() {
		// Don't try to stop it if it's not started
		if (!started) {
			_log.warn("stopServer(): server has not been started");
			return;
		}

		try {
			acceptor.unbindAll();
		}
		finally {
			started = false;
		}
		_log.info("Stopped UDP server");
	}
}
