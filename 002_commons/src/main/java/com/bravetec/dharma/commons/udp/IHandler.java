package com.bravetec.dharma.commons.udp;

/**
 * Represents a handler for incoming and outgoing messages
 * @see IContext
 */
public interface IHandler {

	/** Handle an incoming message */
	void messageReceived(Object message, IContext context);

	/** Handle an outgoing message */
	void messageSent(Object message, IContext context);
}
