package com.bravetec.dharma.commons.udp;

/**
 * Interface for message contexts that provide the ability to send
 * messages to the client.  Implementations should respond by sending
 * the message to the client.
 * @see IHandler
 */
public interface IContext {

	/** Writes a message to the client */
	void writeMessage(Object message, Long timeoutMillis);

	void suspendRead();
	void resumeRead();
	void suspendWrite();
	void resumeWrite();
}
