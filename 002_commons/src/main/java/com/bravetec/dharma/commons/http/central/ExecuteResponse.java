package com.bravetec.dharma.commons.http.central;

/**
 * Result of a flow run: the flow path, run id, report URL, and the flow's response, result and
 * return code, all held as strings.
 */
public class ExecuteResponse extends HeadlessServiceResponse {

	private String reportURL;
	private String runId;
	private String flowXPath;
	private String flowResponse;
	private String flowResult;
	private String flowReturnCode;

	public ExecuteResponse() {
	}

	/**
	 * The argument order differs from the field order: xpath, url, runId, response, result, code.
	 */
	public ExecuteResponse(String xpath, String url, String runId,
			String response, String result, String code) {
		this.flowXPath = xpath;
		this.reportURL = url;
		this.runId = runId;
		this.flowResponse = response;
		this.flowResult = result;
		this.flowReturnCode = code;
	}

	/**
	 * @return the reportURL
	 */
	public String getReportURL() {
		return reportURL;
	}

	/**
	 * @param reportURL
	 *            the reportURL to set
	 */
	public void setReportURL(String reportURL) {
		this.reportURL = reportURL;
	}

	/**
	 * @return the runId
	 */
	public String getRunId() {
		return runId;
	}

	/**
	 * @param runId
	 *            the runId to set
	 */
	public void setRunId(String runId) {
		this.runId = runId;
	}

	/**
	 * @return the flowResponse
	 */
	public String getFlowResponse() {
		return flowResponse;
	}

	/**
	 * @param flowResponse
	 *            the flowResponse to set
	 */
	public void setFlowResponse(String flowResponse) {
		this.flowResponse = flowResponse;
	}

	/**
	 * @return the flowResult
	 */
	public String getFlowResult() {
		return flowResult;
	}

	/**
	 * @param flowResult
	 *            the flowResult to set
	 */
	public void setFlowResult(String flowResult) {
		this.flowResult = flowResult;
	}

	/**
	 * @return the flowReturnCode
	 */
	public String getFlowReturnCode() {
		return flowReturnCode;
	}

	/**
	 * @param flowReturnCode
	 *            the flowReturnCode to set
	 */
	public void setFlowReturnCode(String flowReturnCode) {
		this.flowReturnCode = flowReturnCode;
	}

	public String getFlowXPath() {
		return flowXPath;
	}

	public void setFlowXPath(String flowXPath) {
		this.flowXPath = flowXPath;
	}

	
	/**
	 * This is the text that write sends. Example: "flow /a/b, run_id=12, run_report_url=u,
	 * flow_reponse=r, flow_result=ok, flow_return_code=0". Null fields print as "null".
	 */
	public String toString() {

		StringBuilder msg = new StringBuilder(1024);
		msg.append("flow ").append(this.flowXPath).append(", ").append("run_id=")
		.append(this.getRunId()).append(", ").append("run_report_url=").append(this.getReportURL());

		msg.append(", ").append("flow_reponse=")
		.append(this.getFlowResponse()).append(", ").append("flow_result=")
		.append(this.getFlowResult()).append(", ").append("flow_return_code=")
		.append(this.getFlowReturnCode());

		return msg.toString();
	}
	
    
}
