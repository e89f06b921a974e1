package com.bravetec.dharma.commons.udp;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Common base class for UDP clients and servers
 */
public abstract class UDPBase {

	protected static final Logger _log = Logger.getLogger(UDPBase.class);

	/** The MINA IoServiceConfig */
	protected IoServiceConfig serviceConfig;
	/** The MINA DatagramSessionConfig */
	protected DatagramSessionConfig sessionConfig;
	/** The MINA handler wrapper */
	protected HandlerWrapper handler;
	/** Whether or not to close the connection when anything goes wrong */
	private final boolean closeOnError;

	/**
	 * Encapsulates the different types of codec factories that can
	 * be used with this client/server.  The default implementation
	 * supports
	 * <ul>
	 *   <li>No codec (default)</li>
	 *   <li>Line-delimited text message codec</li>
	 *   <li>Java serialization codec</li>
	 * </ul>
	 * Any additional codec support must be added in the {@link #initCodec(CodecType)} method.
	 */
	public static enum CodecType {
		/** No codec factory (default) */
		NONE,

		/** Line-delimited text message codec factory */
		TEXT_LINE,

		/** Java serialization codec factory */
		JAVA_SER;
	}

	/**
	 * Construct a client/server and initialize the underlying MINA handler wrapper
	 * @param handler The IHandler instance used to handle input and output messages
	 * @param closeOnError If {@code true}, this class will automatically close
	 * the connection if an exception is thrown by the handler
	 * @see #init(boolean, CodecType)
	 */
	protected UDPBase (IHandler handler, boolean closeOnError) {
		this.handler = new HandlerWrapper(handler);
		this.closeOnError = closeOnError;
	}

	/**
	 * Initialize this UDP client/server with the specified thread model and codec factory
	 * @see #initCodec(CodecType)
	 */
	public abstract void init(boolean useThreadPool, CodecType codec);

	/**
	 * Initialize the codec factory for this client/server with the specified property
	 */
	protected void initCodec(CodecType codec) {
		String name;
		ProtocolCodecFilter filter;
		switch (codec) {
		case TEXT_LINE:
			name = "text-line";
			filter = new ProtocolCodecFilter(new TextLineCodecFactory(Charset
					.forName("UTF8")));
			break;
		case JAVA_SER:
			name = "java-serialization";
			filter = new ProtocolCodecFilter(new ObjectSerializationCodecFactory());
			break;
		default:
			return;
		}

		serviceConfig.getFilterChain().addLast(name, filter);
	}

	/**
	 * Get the current size (in bytes) of the client/server receive buffer
	 * @see MINA documentation for {@code DatagramSessionConfig#getReceiveBufferSize()}
	 */
	public int getReceiveBufferSize() {
		return sessionConfig.getReceiveBufferSize();
	}

	/**
	 * Set the current size (in bytes) of the client/server receive buffer
	 * @see MINA documentation for {@code DatagramSessionConfig#setReceiveBufferSize(int)}
	 */
	public void setReceiveBufferSize(int receiveBufferSize) {
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
	}

	/**
	 * Get the current size (in bytes) of the client/server send buffer
	 * @see MINA documentation for {@code DatagramSessionConfig#getSendBufferSize()}
	 */
	public int getSendBufferSize() {
		return sessionConfig.getSendBufferSize();
	}

	/**
	 * Set the current size (in bytes) of the client/server send buffer
	 * @see MINA documentation for {@code DatagramSessionConfig#setSendBufferSize(int)}
	 */
	public void setSendBufferSize(int sendBufferSize) {
		sessionConfig.setSendBufferSize(sendBufferSize);
	}

	/**
	 * Returns {@code true} if the client/server socket is configured to reuse addresses
	 * @see MINA documentation for {@code DatagramSessionConfig#isReuseAddress()}
	 */
	public boolean getReuseAddress() {
		return sessionConfig.isReuseAddress();
	}

	/**
	 * Sets whether or not the client/server socket is configured to reuse addresses
	 * @see MINA documentation for {@code DatagramSessionConfig#setReuseAddress(boolean)}
	 */
	public void setReuseAddress(boolean reuseAddress) {
		sessionConfig.setReuseAddress(reuseAddress);
	}

	protected static void writeMessage(IoSession session, Object message, Long timeoutMillis ) {
		if ( null == message || null == session ) return;

		WriteFuture wFuture = session.write(message);
		if (null != timeoutMillis ) {
			wFuture.join(timeoutMillis);
		}
	}
	protected static void suspendRead(IoSession session) { session.suspendRead(); }
	protected static void resumeRead(IoSession session) { session.resumeRead(); }
	protected static void suspendWrite(IoSession session) { session.suspendWrite(); }
	protected static void resumeWrite(IoSession session) { session.resumeWrite(); }

	protected class HandlerWrapper extends IoHandlerAdapter {
		IHandler wrappedHandler;

		HandlerWrapper (IHandler handler) { wrappedHandler = handler; }

		public void exceptionCaught(IoSession session, Throwable cause)
		throws Exception {
			_log.error(cause.getLocalizedMessage());
			if (closeOnError) {
				session.close();
			}
		}

		public void messageReceived(final IoSession session, Object message)
		throws Exception {
			if (null == wrappedHandler ) return;

			wrappedHandler.messageReceived(message, new IContext() {
				public void writeMessage (Object out, Long timeout) { UDPBase.writeMessage(session,out,timeout); }
				public void suspendRead() { UDPBase.suspendRead(session); }
				public void resumeRead() { UDPBase.resumeRead(session); }
				public void suspendWrite() { UDPBase.suspendWrite(session); }
				public void resumeWrite() { UDPBase.resumeWrite(session); }
			});
		}

		public void messageSent(final IoSession session, Object message)
		throws Exception {
			if (null == wrappedHandler ) return;

			wrappedHandler.messageSent(message, new IContext() {
				public void writeMessage (Object out, Long timeout) { UDPBase.writeMessage(session,out,timeout); }
				public void suspendRead() { UDPBase.suspendRead(session); }
				public void resumeRead() { UDPBase.resumeRead(session); }
				public void suspendWrite() { UDPBase.suspendWrite(session); }
				public void resumeWrite() { UDPBase.resumeWrite(session); }

			});
		}
	}
}
