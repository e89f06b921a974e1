/*
 * Carries a list of flow paths and renders them as text that the base class's write method
 * outputs.
 */
package com.bravetec.dharma.commons.http.central;

public class ListResponse extends HeadlessServiceResponse {

	private String[] flows;

	public ListResponse() {
	}

	public ListResponse(String[] flows) {
		this.flows = flows;
	}

	public String[] getFlows() {
		return flows;
	}

	public void setFlows(String[] flows) {
		this.flows = flows;
	}

	/**
	 * For {"a","b"} this returns "flow=a;flow=b;".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(1024);
		for (String xpath : flows) {
			sb.append("flow=").append(xpath).append(';');
		}
		return sb.toString();
	}
}
