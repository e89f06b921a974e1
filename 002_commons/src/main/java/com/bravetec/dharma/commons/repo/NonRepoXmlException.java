/*
 * Declares a checked exception that carries no message, cause or extra state.
 */
package com.bravetec.dharma.commons.repo;

public class NonRepoXmlException extends Exception {
	private static final long serialVersionUID = 7477613388256519753L;

	public NonRepoXmlException() {
	}
}
