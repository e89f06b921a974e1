/*
 * Calls a remote flow service over HTTP, using the user name and password of a user account, to
 * list flows and to run one flow with query parameters. The constructor sets host, port and
 * protocol from properties. Each public call then builds its own HttpClient with preemptive
 * authentication, sends a GET to a path under /PAS/services/http, and parses the XML body with
 * dom4j. A non-200 status goes to processFailure, which always throws, so the response parsers
 * only see bodies of successful calls. In every case the connection is released and the body
 * stream closed.
 */
package com.bravetec.dharma.commons.http.central;

import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.acegisecurity.userdetails.UserDetails;
import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

public class RSHeadlessService extends CentralHttpService {

    /**
     * Request header that carries clientId; it is set only when a client id was given.
     */
    public static final String HEADER_CLIENTID = "X-HP-OO-CLIENTID";

    /**
     * Resolves to the name "UTF-8" and is used as the charset for encoding user name and password.
     */
    public static final String CREDENTIALS_CHARSET = Charset.forName("UTF-8").name();

    protected static final String list_sub_url = "/PAS/services/http/list";

    protected static final String execute_sub_url = "/PAS/services/http/execute";

    /**
     * Supplies the user name and password, which are read again on every request.
     */
    private final UserDetails account;

    private final String clientId;

    public RSHeadlessService(Properties props, UserDetails account) {
        // Leaves clientId null, so requests carry no client id header.
        this(props, account, null);
    }

    public RSHeadlessService(Properties props, UserDetails account, String clientId) {
        super(props);
        this.clientId = clientId;
        // Sets the inherited connection fields from the dharma.repaircentral.* properties. The
        // checks below test host, then port, then protocol, and report only the first one that is
        // missing or blank.
        centralHost = props.getProperty("dharma.repaircentral.host");
        centralPort = props.getProperty("dharma.repaircentral.port");
        centralProto = props.getProperty("dharma.repaircentral.proto");
        if (centralHost == null || centralHost.trim().length() == 0) {
            throw new IllegalArgumentException("Operations Orchestration Central"
                    + Dharma.msg("Dharma.http.central.RSHeadlessService.BlankHostError"));
        } else if (centralPort == null || centralPort.trim().length() == 0) {
            throw new IllegalArgumentException("Operations Orchestration Central"
                    + Dharma.msg("Dharma.http.central.RSHeadlessService.BlankPortError"));
        } else if (centralProto == null || centralProto.trim().length() == 0) {
            throw new IllegalArgumentException("Operations Orchestration Central"
                    + Dharma.msg("Dharma.http.central.RSHeadlessService.BlankProtocolError"));
        }
        this.account = account;
    }

    private HttpMethod getMethod(String URL) {
        GetMethod method = new GetMethod(URL);
        // Makes the client encode the credentials as UTF-8, so user names and passwords outside
        // ASCII reach the server as written.
        method.getParams().setParameter("http.protocol.credential-charset", CREDENTIALS_CHARSET);
        return method;
    }

    /**
     * Creates a reader that does not resolve external entities of the parsed
     * response.
     */
    private static SAXReader createReader() {
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // Also stops the parser from fetching an external DTD named in a DOCTYPE.
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // a parser without these features keeps its defaults
        }
        return reader;
    }

    public ListResponse listRSFlows() throws Exception {
        StringBuffer url = new StringBuffer(1024);
        url.append(list_sub_url);
        HttpClientParams params = new HttpClientParams();
        // Sends the credentials with the first request instead of waiting for a 401 challenge.
        params.setAuthenticationPreemptive(true);

        HttpClient httpClient = new HttpClient(params);

        HttpState state = new HttpState();
        Credentials credentials = new UsernamePasswordCredentials(account.getUsername(), account.getPassword());
        // The credentials apply to centralHost on any port, realm and scheme.
        state.setCredentials(new AuthScope(centralHost, AuthScope.ANY_PORT, null, AuthScope.ANY_SCHEME), credentials);

        httpClient.setState(state);
        // Integer.parseInt throws NumberFormatException if the port property is not a whole
        // number. The method gets only the path, because host, port and protocol come from this
        // configuration.
        httpClient.getHostConfiguration().setHost(centralHost, Integer.parseInt(centralPort), centralProto);

        HttpMethod method = getMethod(url.toString());
        if (clientId != null) {
            method.setRequestHeader(HEADER_CLIENTID, clientId);
        }

        InputStream docStream = null;
        ListResponse response = null;
        try {
            // execute it
            int response_code = httpClient.executeMethod(method);

            // get response stream
            docStream = method.getResponseBodyAsStream();

            // if failure, throw a useful exception
            if (response_code != 200) {
                // processFailure always throws, so the list parser below runs only on a 200
                // response.
                processFailure(response_code, docStream);
            }
            response = processListResponse(docStream);
        } finally {
            // Runs on success and on every exception. A failure to close the stream is swallowed,
            // so it cannot replace the exception already in flight.
            method.releaseConnection();
            if (null != docStream)
                try {
                    docStream.close();
                } catch (IOException io) {
                }
        }

        return response;
    }

    /**
     * Same set-up as listRSFlows. uri is the encoded path from executeFlow; it is also passed to
     * the parser for its error messages and the flow XPath field.
     */
    private ExecuteResponse _internalExecuteFlow(String uri, Map flowParams) throws Exception {
        HttpClientParams params = new HttpClientParams();
        params.setAuthenticationPreemptive(true);
        StringBuffer url = new StringBuffer(uri);

        HttpClient httpClient = new HttpClient(params);

        HttpState state = new HttpState();
        Credentials credentials = new UsernamePasswordCredentials(account.getUsername(), account.getPassword());
        state.setCredentials(new AuthScope(centralHost, AuthScope.ANY_PORT, null, AuthScope.ANY_SCHEME), credentials);

        httpClient.setState(state);
        httpClient.getHostConfiguration().setHost(centralHost, Integer.parseInt(centralPort), centralProto);

        HttpMethod method = getMethod(url.toString());
        if (null != flowParams) {
            // A null map sends no query string, and an empty map gives an empty pair array.
            method.setQueryString(getFlowParams(flowParams));
        }
        if (clientId != null) {
            method.setRequestHeader(HEADER_CLIENTID, clientId);
        }
        InputStream docStream = null;
        ExecuteResponse response = null;
        try {
            // execute it
            int response_code = httpClient.executeMethod(method);

            // get response stream
            docStream = method.getResponseBodyAsStream();

            // if failure, throw a useful exception
            if (response_code != 200) {
                processFailure(response_code, docStream);
            }
            // Reached only on status 200, since processFailure always throws.
            response = processExecuteResponse(response_code, uri, docStream);
        } finally {
            method.releaseConnection();
            if (null != docStream)
                try {
                    docStream.close();
                } catch (IOException io) {
                }
        }
        return response;
    }

    /**
     * The xPath is URL-encoded as a path, its slashes kept. For example, "/Lib/My Flow" and
     * "Lib/My Flow" both become "/PAS/services/http/execute/Lib/My%20Flow".
     */
    public ExecuteResponse executeFlow(String xPath, Map flowParams) throws Exception {
        // Checked only when assertions are enabled; otherwise a null xPath fails with
        // NullPointerException at startsWith.
        assert (xPath != null);
        StringBuffer buff = new StringBuffer(1024);
        buff.append(execute_sub_url);
        if (!xPath.startsWith("/"))
            buff.append('/');
        // URLEncoder writes spaces as + and slashes as %2F. The two replaces turn that into path
        // encoding, so each slash still splits segments. A literal + in xPath is already %2B, so
        // only encoded spaces change.
        buff.append(URLEncoder.encode(xPath, "UTF-8").replace("+", "%20").replace("%2F", "/"));
        return _internalExecuteFlow(buff.toString(), flowParams);
    }

    /**
     * Reads the title of the error page and throws it as an
     * RSHeadlessException.
     */
    protected void processFailure(int httpResponse, InputStream docStream) throws Exception {
        SAXReader reader = createReader();
        // The body must be well-formed XML; otherwise read throws DocumentException, which
        // propagates instead of RSHeadlessException.
        Document doc = reader.read(docStream);
        String responseStr;
        Node titleNode = doc.selectSingleNode("//html/head/title");
        if (null != titleNode)
            responseStr = StringUtils.valueOf(titleNode.getStringValue(), "<unknown>");
        else
            responseStr = "<unknown>";
        RSHeadlessException response = new RSHeadlessException(httpResponse, responseStr);
        throw response;
    }

    /**
     * Pretty-prints without trimming text. It closes os as well as the writer, even when writing
     * fails, so the caller's stream is unusable afterwards.
     */
    protected void writeDoc(Document document, OutputStream os) throws IOException {
        assert (document != null && os != null);

        OutputFormat format = OutputFormat.createPrettyPrint();
        format.setTrimText(false);
        XMLWriter writer = new XMLWriter(os, format);
        try {
            writer.write(document);
        } finally {
            writer.close();
            os.close();
        }
    }

    /**
     * Turns each entry into a query pair with String.valueOf, so a null key or value is sent as
     * the text null. Pairs follow the map's iteration order.
     */
    protected NameValuePair[] getFlowParams(Map flowProps) {
        if (null == flowProps || flowProps.size() == 0) {
            return new NameValuePair[0];
        }
        Set entries = flowProps.entrySet();
        NameValuePair[] res = new NameValuePair[entries.size()];
        Iterator iter = entries.iterator();
        int index = 0;
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            res[index++] = new NameValuePair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
        return res;
    }

    protected ListResponse processListResponse(InputStream docStream) {
        SAXReader reader = createReader();
        Document doc;
        try {
            doc = reader.read(docStream);
        } catch (DocumentException e) {
            // Wraps parse failures in the unchecked DharmaException, so callers see no checked
            // DocumentException.
            throw new DharmaException(e);
        }
        ListResponse response;

        // Without a listReturn element the method returns null, not an empty response.
        Node listNode = doc.selectSingleNode("//listReturn");
        if (null == listNode) {
            return null;
        }
        // Only direct item children count, each taken as its full text; for example
        // <item>A</item><item>B</item> gives {"A", "B"}.
        List list = listNode.selectNodes("item");
        String[] res = new String[list.size()];
        Iterator iter = list.iterator();
        int index = 0;
        while (iter.hasNext()) {
            Node node = (Node) iter.next();
            res[index++] = node.getStringValue();
        }
        response = new ListResponse(res);
        return response;
    }

    private ExecuteResponse processExecuteResponse(int httpResponse, String uri, InputStream docStream)
            throws Exception {
        // A null stream fails at once, before any parsing.
        if (docStream == null) { throw new Exception(Dharma
                .msg("Dharma.http.central.RSHeadlessService.NullResultsError")); }
        SAXReader reader = createReader();
        Document doc = reader.read(docStream);
        ExecuteResponse response;

        /* Valid error checking for the response */
        Node runErrorMessageNode = doc.selectSingleNode("//executeResponse/executeReturn/run-error-message");
        // A run-error-message element aborts the parse, and its text is appended after the flow
        // path in the message.
        if (null != runErrorMessageNode && null != runErrorMessageNode.getStringValue())
            throw new Exception(Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionError") + uri
                    + Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionErrorCause")
                    + runErrorMessageNode.getStringValue());

        Node reportURLNode = doc.selectSingleNode("//executeResponse/executeReturn/run-report-url");
        Node runIdNode = doc.selectSingleNode("//executeResponse/executeReturn/run-id");
        Node flowResponseNode = doc.selectSingleNode("//executeResponse/executeReturn/flow-response");
        Node flowResultNode = doc.selectSingleNode("//executeResponse/executeReturn/flow-result");
        Node flowReturnCodeNode = doc.selectSingleNode("//executeResponse/executeReturn/flow-return-code");

        // Report URL and run id are both required, and at least one of the three result nodes must
        // exist.
        if (null == reportURLNode) { throw new Exception(Dharma
                .msg("Dharma.http.central.RSHeadlessService.ExecutionError")
                + uri + Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionErrorCauseMissingReport")); }
        if (null == runIdNode) {
            throw new Exception(Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionError") + uri
                    + Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionErrorCauseMissingRunID"));
        }
        if (null == flowResponseNode && null == flowResultNode && null == flowReturnCodeNode) { throw new Exception(
                Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionError") + uri
                        + Dharma.msg("Dharma.http.central.RSHeadlessService.ExecutionErrorCauseMissingFlowResult")); }

        response = new ExecuteResponse();
        response.setReportURL(StringUtils.valueOf(reportURLNode.getStringValue(), "<none>"));
        response.setFlowResponse(null == flowResponseNode ? "<none>"
                : StringUtils.valueOf(flowResponseNode.getStringValue(), "<none>"));
        response.setFlowResult(null == flowResultNode ? "<none>"
                : StringUtils.valueOf(flowResultNode.getStringValue(), "<none>"));
        response.setRunId(StringUtils.valueOf(runIdNode.getStringValue(), "<none>"));
        response.setFlowReturnCode(null == flowReturnCodeNode ? "<none>"
                : StringUtils.valueOf(flowReturnCodeNode.getStringValue(), "<none>"));
        // Stores the encoded request path, such as /PAS/services/http/execute/Lib/My%20Flow, not
        // the caller's xPath.
        response.setFlowXPath(uri);
        return response;
    }

}
