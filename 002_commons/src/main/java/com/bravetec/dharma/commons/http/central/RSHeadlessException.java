/*
 * Carries a response code and response text; getMessage and getLocalizedMessage both return that
 * stored text.
 */
package com.bravetec.dharma.commons.http.central;

public class RSHeadlessException extends Exception {

	private static final long serialVersionUID = -9040933481218340197L;

	protected int responseCode;
	protected String responseStr;

	public RSHeadlessException(int code, String responseStr) {
		this.responseCode = code;
		this.responseStr = responseStr;
	}

	public String getLocalizedMessage() {
		return getMessage();
	}

	public String getMessage() {
		return this.responseStr;
	}

	public int getCode() {
		return responseCode;
	}
}
