/*
 * Fetches a named configuration space from the central server with an HTTP GET and returns it as
 * Properties. loadConfig points a new HttpClient at the base class's host, port and protocol and
 * requests the config path with action=load and the space name. A 200 response goes through
 * processLoadConfigResponse, which deserializes the XML body. Any other status goes to
 * processFailure, which always throws. The connection is released and the body stream closed on
 * every path.
 */
package com.bravetec.dharma.commons.http.central;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class ConfigDataService extends CentralHttpService {

	/**
	 * Request path on the central server; the query string is added per call.
	 */
	protected static final String config_sub_url = "/PAS/services/config";

	public ConfigDataService(Properties deployProps) {
		super(deployProps);
	}

	public ConfigDataService(String host, String port, String proto) {
		super(host, port, proto);
	}

	/**
	 * Execute the load config command on the opsware orchestration servers. The
	 * return will be a Properties object if the response was a 200; any other
	 * code results in a DharmaException.
	 * 
	 * @throws IOException
	 * @throws HttpException
	 */
	public Properties loadConfig(final String configSpace) throws HttpException,
			IOException {

		// A blank space name fails here, before any network work.
		if (StringUtils.isBlank(configSpace)) {
			throw new IllegalArgumentException(
					Dharma.msg("Dharma.http.central.ConfigDataService.BlankConfigurationError"));
		}
		
		String uri = config_sub_url;

		// Setup a client executor
		final HttpClientParams clientParams = new HttpClientParams();
		final HttpClient httpClient = new HttpClient(clientParams);

		// The base class only checks that the port is non-blank, so a value such as "80a" makes
		// parseInt throw NumberFormatException here.
		httpClient.getHostConfiguration().setHost(this.centralHost,
				Integer.parseInt(this.centralPort), this.centralProto);

		GetMethod method = new GetMethod(uri);
		// For configSpace "prod" the request becomes /PAS/services/config?action=load&space=prod.
		NameValuePair[] queryParams = { new NameValuePair("action", "load"),
				new NameValuePair("space", configSpace), };
		method.setQueryString(queryParams);
		InputStream docStream = null;
		try {
			final int response = httpClient.executeMethod(method);
			docStream = method.getResponseBodyAsStream();
			// processFailure throws on every path, so the next line runs only for status 200.
			if (response != 200) {
				this.processFailure(response, docStream);
			}
			return this.processLoadConfigResponse(response, uri, docStream);
		} finally {
			// Runs after success or after any exception, freeing the connection and closing the
			// body stream.
			method.releaseConnection();
			Dharma.close(docStream);
		}
	}

	/**
	 * Transform the InputStream into a usable Properties object.
	 * 
	 * @param response
	 * @param uri
	 * @param docStream
	 * @return
	 */
	protected Properties processLoadConfigResponse(final int response,
			final String uri, final InputStream docStream) {
		// Serialization by reference is turned off. All types are denied, and then only null,
		// primitives, Properties and String are allowed. A root element named config maps to
		// Properties; any other type in the XML makes fromXML throw.
		XStream xs = new XStream();
		xs.setMode(XStream.NO_REFERENCES);
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] { Properties.class, String.class });
		xs.alias("config", Properties.class);
		Object obj = xs.fromXML(docStream);
		// Rejects a permitted type other than Properties, for example a document whose root is a
		// plain string.
		if (!(obj instanceof Properties)) {
			throw new DharmaException(
					Dharma.msg("Dharma.http.central.ConfigDataService.DeserializeConfigRequestError"));
		}
		return (Properties) obj;
	}

	/**
	 * Extract the body as a string and throw it as a DharmaException.
	 * 
	 * @param httpResponse
	 * @param docStream
	 */
	protected void processFailure(int httpResponse, InputStream docStream) {

		// Decodes with the platform default charset.
		BufferedReader in = new BufferedReader(new InputStreamReader(docStream));
		try {
			String err = "";
			String line;
			while (null != (line = in.readLine())) {
				// Lines are joined without separators, so a body "a\nb" becomes "ab".
				err += line;
			}

			// The message is a localized prefix, the status code, a localized separator and the
			// joined body.
			throw new DharmaException(
					Dharma.msg("Dharma.http.central.ConfigDataService.ConfigDataServiceError")
											+ Integer.toString(httpResponse) 
											+ Dharma.msg("Dharma.http.central.ConfigDataService.9") 
											+ err);
		} catch (IOException e) {
			// A failure while reading the body is logged and wrapped, so the caller still receives
			// a DharmaException.
			this._log.error("could not read the error", e);
			throw new DharmaException(
					Dharma.msg("Dharma.http.centralConfigDataService.ErrorReadError"),e);
		} finally {
			Dharma.close(in);
		}
	}
}
