/*
 * Serves remote repository clients over HTTP. Each request names an operation in its "action"
 * parameter, and doService dispatches it to a handler. The handler turns the caller's session
 * credentials and request parameters into a repository connection through getLocalConnection, then
 * calls the matching connection method. Results go back as plain text with one value per line, as
 * XML built by the repository serializer through an anonymous XMLStore, or through the
 * HttpRepoConnection serialization helpers. Administrative operations first pass checkIsAdmin,
 * which reuses the same session check. Workspace checkout and checkin stream progress, a result
 * and an end marker on one response, while getEvents parks the request on a Jetty continuation
 * until events arrive.
 */
package com.bravetec.dharma.commons.repo.servlet;

import com.hp.dharma.eventchannel.Event;
import com.hp.dharma.eventchannel.comet.server.BufferingEventChannelListener;
import com.hp.dharma.grid.Pair;
import com.bravetec.dharma.commons.collections.TreeNode;
import com.bravetec.dharma.commons.concurrent.IProgressMonitor;
import com.bravetec.dharma.commons.exception.DharmaException;
import com.bravetec.dharma.commons.http.AbstractChainedHttpService;
import com.bravetec.dharma.commons.repo.AbstractConnection;
import com.bravetec.dharma.commons.repo.CheckinRequest;
import com.bravetec.dharma.commons.repo.CheckinResponse;
import com.bravetec.dharma.commons.repo.Checkout;
import com.bravetec.dharma.commons.repo.Checkouts;
import com.bravetec.dharma.commons.repo.CommitCommand;
import com.bravetec.dharma.commons.repo.CommitContext;
import com.bravetec.dharma.commons.repo.CommitInfo;
import com.bravetec.dharma.commons.repo.Connection;
import com.bravetec.dharma.commons.repo.DharmaObjectList;
import com.bravetec.dharma.commons.repo.DharmaXMLSerializer;
import com.bravetec.dharma.commons.repo.GetOptions;
import com.bravetec.dharma.commons.repo.HttpRepoConnection;
import com.bravetec.dharma.commons.repo.IConnectionFactory;
import com.bravetec.dharma.commons.repo.IDharmaObject;
import com.bravetec.dharma.commons.repo.PersistenceConnectionException;
import com.bravetec.dharma.commons.repo.PersistenceException;
import com.bravetec.dharma.commons.repo.RepoController;
import com.bravetec.dharma.commons.repo.RepoSearchResults;
import com.bravetec.dharma.commons.repo.RepoService;
import com.bravetec.dharma.commons.repo.RepoSnapshotInfo;
import com.bravetec.dharma.commons.repo.WorkspaceConnection;
import com.bravetec.dharma.commons.repo.event.RepoEvent;
import com.bravetec.dharma.commons.security.DharmaAuthentication;
import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.HomeUtil;
import com.bravetec.dharma.commons.util.RCDefaults;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.xml.HttpXMLStore;
import com.bravetec.dharma.commons.util.xml.XMLStore;
import com.thoughtworks.xstream.io.StreamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.mortbay.jetty.RetryRequest;
import org.mortbay.util.ajax.Continuation;
import org.mortbay.util.ajax.ContinuationSupport;

/**
 * A handler in a chain of HTTP services. doService reports every request it receives as handled by
 * returning true; the one exception is a rethrown RetryRequest.
 */
public class HttpRepoService extends AbstractChainedHttpService {

	protected final Logger _log = Logger.getLogger(getClass());

	/**
	 * Read once per instance from the shared defaults, with true as the default. In this class it
	 * is only reported to clients in the "open" response and is not enforced here.
	 */
	private boolean directConnectAdminOnly = RCDefaults.sharedInstance().getBoolean("dharma.repo.direct_connect.admin_only", true);
	
	/**
	 * Like the field above, this is read from the shared defaults with a default of true and is
	 * only passed to clients through doOpen.
	 */
	private boolean onlyPromoterCanPublish = RCDefaults.sharedInstance().getBoolean("dharma.repo.promoter_publish_only", true);

	/**
	 * Milliseconds a getEvents request may stay suspended, taken from the system property as
	 * named, with 120000 (two minutes) as the default. A non-numeric value makes parseLong throw
	 * while the class initializes.
	 */
	private static final long CONTINUATION_TIMEOUT = Long.parseLong(System.getProperty("continutation.timeout", "120000"));

	@Override
	protected boolean doService(HttpServletRequest request,
			HttpServletResponse response, 
			ServletContext context) throws ServletException, IOException {
		// Every request must carry this parameter; all other parameters are read by the chosen
		// handler.
		String action = request.getParameter("action");
		_log.debug("Remote action " + StringUtils.valueOf(action));
		// A missing, empty or whitespace-only action is answered with 400 and a short message, and
		// no connection is resolved.
		if (null == action || action.trim().length() == 0) {
			writeResponseObject(response, "action is <null>", HttpServletResponse.SC_BAD_REQUEST);
			return true;
		}
		
		// The branches compare exact, case-sensitive strings. "getMyCheckouts" maps to
		// doGetMyCheckoutsInPath. An action that matches no branch runs no handler, writes no
		// body, and still returns true with the default status.
		try {
			if (action.equals("open")) {
				doOpen(request, response, context);
			} else if (action.equals("ping")) {
				doPing(request, response, context);
			} else if (action.equals("get")) {
				doGet(request, response, context);
			} else if (action.equals("getByIdAndReferences")) {
				doGetByIdAndReferences(request, response, context);
			} else if (action.equals("getAllByPath")) {
				doGetAllByPath(request, response, context);
			} else if (action.equals("getReferrersToUuid")) {
				doGetReferrersToUuid(request, response, context);
			} else if (action.equals("getReferrersToPath")) {
				doGetReferrersToPath(request, response, context);
			} else if (action.equals("getUuidReferrersToPath")) {
				doGetUuidReferrersToPath(request, response, context);
			} else if (action.equals("getUuidReferrersToUuid")) {
				doGetUuidReferrersToUuid(request, response, context);
			} else if (action.equals("getReferencesOfUuid")) {
				doGetReferencesOfUuid(request, response, context);
			} else if (action.equals("getReferencesOfUuids")) {
				doGetReferencesOfUuids(request, response, context);
			} else if (action.equals("getUuidReferences")) {
				doGetUuidReferences(request, response, context);
			} else if (action.equals("getPathReferences")) {
				doGetPathReferences(request, response, context);
			} else if (action.equals("getCurrentPath")) {
				doGetCurrentPath(request, response, context);
			} else if (action.equals("getUuidForPath")) {
				doGetUuidForPath(request, response, context);
			} else if (action.equals("getMetaDataById")) {
				doGetMetaDataById(request, response, context);
			} else if (action.equals("getDeletedObjects")) {
				doGetDeletedObjects(request, response, context);
			} else if (action.equals("getMetaDataByPath")) {
				doGetMetaDataByPath(request, response, context);
			} else if (action.equals("getAllMetaDataById")) {
				doGetAllMetaDataById(request, response, context);
			} else if (action.equals("getMetaDataInPath")) {
				doGetMetaDataInPath(request, response, context);
			} else if (action.equals("getChildMetaDataById")) {
				doGetChildMetaDataById(request, response, context);
			} else if (action.equals("getChildMetaDataByPath")) {
				doGetChildMetaDataByPath(request, response, context);
			} else if (action.equals("add")) {
				doAdd(request, response, context);
			} else if (action.equals("save")) {
				doSave(request, response, context);
			} else if (action.equals("delete")) {
				doDelete(request, response, context);
			} else if (action.equals("move")) {
				doMove(request, response, context);
			} else if (action.equals("commit")) {
				doCommit(request, response, context);
			} else if (action.equals("rollback")) {
				doRollBack(request, response, context);
			} else if (action.equals("reindex")) {
				doReindex(request, response, context);
			} else if (action.equals("purge")) {
				doPurge(request, response, context);
			} else if (action.equals("close")) {
				doClose(request, response, context);
			} else if (action.equals("shutdown")) {
				doShutdown(request, response, context);
			} else if (action.equals("backup")) {
				doBackup(request, response, context);
			} else if (action.equals("debug")) {
				doDebug(request, response, context);
			} else if (action.equals("clearCache")) {
				doClearCache(request, response, context);
			} else if (action.equals("setCurrentRepo")) {
				doSetCurrentRepo(request, response, context);
			} else if (action.equals("putRepo")) {
				doPutRepo(request, response, context);
			} else if (action.equals("getRepo")) {
				doGetRepo(request, response, context);
			} else if (action.equals("searchObjects")) {
				doSearchObjects(request, response, context);
			} else if (action.equals("searchDocuments")) {
				doSearchDocuments(request, response, context);
			} else if (action.equals("checkin")) {
				doCheckin(request, response, context);
			} else if (action.equals("checkout")) {
				doCheckout(request, response, context);
			} else if (action.equals("workspaceCheckout")) {
				doWorkspaceCheckout(request, response, context);
			} else if (action.equals("workspaceCheckin")) {
				doWorkspaceCheckin(request, response, context);
			} else if (action.equals("getCheckout")) {
				doGetCheckout(request, response, context);
			} else if (action.equals("getMyCheckouts")) {
				doGetMyCheckoutsInPath(request, response, context);
			} else if (action.equals("getCheckouts")) {
				doGetCheckouts(request, response, context);
			} else if (action.equals("hasChangesCheckoutsInPath")) {
				doHasChangesCheckoutsInPath(request, response, context);
			} else if (action.equals("hasCheckoutsByOthersInPath")) {
				doHasCheckoutsByOthersInPath(request, response, context);
			} else if (action.equals("setCurrentSnapshot")) {
				doSetCurrentSnapshot(request, response, context);
			} else if (action.equals("getCurrentSnapshot")) {
				doGetCurrentSnapshot(request, response, context);
			} else if (action.equals("saveSnapshot")) {
				doSaveSnapshot(request, response, context);
			} else if (action.equals("getSnapshots")) {
				doGetSnapshots(request, response, context);
			} else if (action.equals("removeSnapshot")) {
				doRemoveSnapshot(request, response, context);		
			} else if (action.equals("getEvents")) {
				doGetEvents(request, response, context);
			} else if (action.equals("getObjectState")) {
				doGetObjectState(request, response, context);
			} else if (action.equals("getChildObjectState")) {
				doGetChildObjectState(request, response, context);
			} else if (action.equals("evict")) {
				doEvict(request, response, context);
			} else if (action.equals("listenerAdded")) {
				doListenerAdded(request, response, context);
			} else if (action.equals("getCommitInfo")) {
				doGetCommitInfo(request, response, context);
			} else if (action.equals("getHierarchy")) {
				doGetHierarchy(request, response, context);
			} else if (action.equals("getOrphanedObjectStates")) {
				doGetOrphanedObjectStates(request, response, context);				
			}
		} catch (RetryRequest rr) {
			// Jetty 6 throws RetryRequest from Continuation.suspend to make the container dispatch
			// the request again later. It must reach the container, because the Throwable clause
			// below would otherwise turn a suspended getEvents poll into a 500.
			throw rr;
		} catch (Throwable t) {
			// Any other failure, including Errors and the credential failures raised in
			// getCredentials, is logged and written back with status 500, with the throwable
			// itself as the response object.
			_log.error("Exception occurred handling repository request", t);
			writeResponseObject(response, t, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return true;
		}
		
		return true;
	}
	
	/**
	 * Admin-only. It switches the process-wide current repository and tells listeners about the
	 * change, so it affects later requests that send no "repo" parameter and find no
	 * dharma.repository system property.
	 */
	private void doSetCurrentRepo(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		
		// check is admin
		checkIsAdmin(request, context);
		
		String repo = request.getParameter("repo");
		if (repo != null) {
			// The name is passed on exactly as given, unlike getLocalConnection, which prefixes a
			// "repo" parameter with the home directory.
			RepoController.setCurrentRepo(repo);
			RepoService.sharedInstance().postRepoChangedEvent();
		} else {
			// A missing "repo" parameter surfaces as an IOException, which doService turns into a
			// 500 response.
			throw new IOException(Dharma.msg("Dharma.repo.servlet.HttpRepoService.MissingRepoArgError"));
		}
	}

	/**
	 * Writes one reference per line as plain text. An empty list gives an empty body, which the
	 * client cannot tell apart from a list of zero references by any other signal.
	 */
	private void doGetPathReferences(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		List<String> refs = local.getPathReferences(uuid);
		response.setContentType("text/plain");
		// The PrintWriter wraps the raw servlet stream and encodes with the platform default
		// charset, not the response's character encoding.
		PrintWriter writer = new PrintWriter(response.getOutputStream());			
		for (String ref : refs){
			writer.println(ref);
		}

		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * Same plain-text, one-per-line format as doGetPathReferences, filled from the connection's
	 * UUID references of the given uuid.
	 */
	private void doGetUuidReferences(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		List<String> refs = local.getUuidReferences(uuid);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());			
		for (String ref : refs){
			writer.println(ref);
		}
		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * When the connection returns no path, the body is left empty rather than holding the word
	 * null, so clients treat an empty response as "no path".
	 */
	private void doGetCurrentPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		String path = local.getCurrentPath(uuid);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());		
		if (path != null){
			writer.println(path);
		}
		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * Mirror of doGetCurrentPath in the other direction: a path goes in and its uuid comes out,
	 * and an unknown path yields an empty body.
	 */
	private void doGetUuidForPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		String path = request.getParameter("path");
		String uuid = local.getUuidForPath(path);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());		
		if (uuid != null){
			writer.println(uuid);
		}
		writer.flush();
		writer.close();
		response.getOutputStream().close();		
	}

	private void doPing(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) throws IOException {
		try {
			String connectionId = request.getParameter("connectionid");
			if (null != connectionId) {
				Connection local = getLocalConnection(request, context, false);
				if (local != null) {
					local.ping();
				}
			}
		} catch (PersistenceException e) {
			// A PersistenceException from the lookup, for example a closed connection, is only
			// logged at debug level and does not change the reply.
			_log.debug("Unable to get local connection for remote", e);
		}
	    writeResponseObject(response, "I am alive", HttpServletResponse.SC_OK);
	}
	
	/**
	 * The single path from a request to a repository connection, used by every handler. It checks
	 * credentials first, so an unauthenticated caller fails before anything else is read. The open
	 * flag is true only when called from doOpen, and it is handed to RepoService together with the
	 * client's connectionid. A null result becomes a PersistenceConnectionException that names
	 * this server's host and port. Every connection returned has had its checkout validation flag
	 * set and has been pinged.
	 */
	private AbstractConnection getLocalConnection(HttpServletRequest request, ServletContext context, boolean open)
		throws PersistenceException, IOException {
		DharmaAuthentication auth = getCredentials(request, context);
		String connectionId = request.getParameter("connectionid");
		String clientId = request.getParameter("clientId");
		String nodeId = request.getParameter("nodeId");
		String repository;
		String repo = request.getParameter("repo");
		// Repository location, by priority. A "repo" parameter is taken relative to the home
		// directory: repo=alpha gives <home>/alpha. Without it, the dharma.repository system
		// property is used. Failing both, RepoController's current repository is used.
		if (repo == null) {
			String propRepo = System.getProperty("dharma.repository");
			if (propRepo == null) {
				repository = RepoController.getCurrentRepo();
				 
			} else {
				repository = propRepo;
			}
		} else {
			repository = HomeUtil.getBravetecHome() + File.separator + repo;
		}
		// Boolean.valueOf(null) is false, so a request without "workspace" asks for a
		// non-workspace connection.
		boolean workspaceRepo  = Boolean.valueOf(request.getParameter("workspace"));
		String effectiveUser = request.getParameter("effectiveUser");
		String snapshot = request.getParameter("snapshot");
		String validateCheckouts = request.getParameter("validateCheckouts");
		boolean validate;
		// Unlike the workspace flag, an absent validateCheckouts means true. A present value is
		// true only for "true" in any letter case.
		if (validateCheckouts == null) {
			validate = true;
		} else {
			validate = Boolean.valueOf(validateCheckouts);
		}
		String upgradeClass = request.getParameter("upgradeClass");

		// Only the repository, the credentials and the upgrade class come from this request in the
		// constructor call; the per-client values are set on the next lines.
		IConnectionFactory.RepoOpenParams parms = new IConnectionFactory.RepoOpenParams(repository, null, auth, false, false, null, upgradeClass);
		parms.setEffectiveUser(effectiveUser);
		parms.setClientNodeId(nodeId);
		parms.setClientSessionId(clientId);
		parms.setWorkspace(workspaceRepo);
		parms.setSnapshot(snapshot);
		AbstractConnection conn = (AbstractConnection) RepoService.getConnectionForRemoteClient(open, parms, connectionId);
		if (conn == null) {
			throw new PersistenceConnectionException(Dharma.msg("Dharma.repo.AbstractConnection.LocationClosedError",
					request.getServerName() + ":" + request.getServerPort()));
		}
		// This is applied on every request, so a request that omits validateCheckouts switches
		// validation back on for the connection it receives.
		conn.setValidateCheckouts(validate);
		conn.ping();
		return conn;
	}

	/**
	 * Reads the session without creating one. No session, no "__authenticated__" attribute, or a
	 * false one fails with "Unauthorized". A true flag without the stored authentication object
	 * fails with a separate message. The authentication object is only returned after both checks
	 * pass.
	 */
	private DharmaAuthentication getCredentials(HttpServletRequest request, ServletContext context) 
		throws PersistenceException, IOException {
		DharmaAuthentication auth = null;
		Object authenticated = null;
		HttpSession session = request.getSession(false);
		if (null != session) {
			auth = (DharmaAuthentication)session.getAttribute("__authetication__");
			authenticated = session.getAttribute("__authenticated__");
		}
		// The attribute is cast to Boolean, so the flag must have been stored as a Boolean value.
		if (null == authenticated || ! (Boolean) authenticated) {
			throw new DharmaException("Unauthorized");
		}
		if (null == auth) {
			throw new DharmaException(Dharma.msg("Dharma.repo.servlet.HttpRepoService.MissingAuthObjectError"));
		}
		return auth;
	}
	
	/**
	 * Returns a single object as serializer XML. When "path" is present it is used and "uuid" is
	 * ignored. The "refresh" flag applies only to the uuid lookup. Both lookups use NO_SECURE
	 * options. When no object is found, the body is simply closed empty.
	 */
	private void doGet(HttpServletRequest request,
			final HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		final AbstractConnection local = getLocalConnection(request, context, false);
		final boolean refresh = Boolean.valueOf(request.getParameter("refresh"));
		String path = request.getParameter("path");
		if (path != null) {
			IDharmaObject o = local.getByPath(path, GetOptions.NO_SECURE);
			if (o != null) {
				// A write-only store. Its output goes through HttpXMLStore's wrapper around the
				// response stream, and its source name and input stream stay null because the
				// serializer only writes here.
				XMLStore store = new XMLStore() { 

					@Override
					public String getXMLSourceName() throws IOException {
						return null;
					}

					@Override
					protected InputStream getInputStream() throws IOException {
						return null;
					}
					
					@Override
					protected OutputStream getOutputStream() throws IOException {
						return HttpXMLStore.getOutputStream(response.getOutputStream());
					}};
				try {
					// A serialization IOException is rethrown as a PersistenceException that names
					// the path, which doService then reports as a 500.
					getSerializer(local).write(o, store, false);
				} catch (IOException e) {
					String msg = Dharma.msg("Dharma.repo.servlet.HttpRepoService.PathXMLError", path);
					throw new PersistenceException(msg, e);
				}
			}
			// Closing the stream ends the body in both the found and not-found cases.
			response.getOutputStream().close();
		} else {
			String uuid = request.getParameter("uuid");
			// The uuid may be null if the client sent neither parameter; the connection's getById
			// decides what that returns.
			IDharmaObject o = local.getById(uuid, GetOptions.NO_SECURE, refresh);
			if (o != null) {
				XMLStore store = new XMLStore() {
					@Override
					public String getXMLSourceName() throws IOException {
						return null;
					}
					@Override
					protected InputStream getInputStream() throws IOException {
						return null;
					}
					@Override
					protected OutputStream getOutputStream() throws IOException {
						return HttpXMLStore.getOutputStream(response.getOutputStream());
					}};
				try {
					getSerializer(local).write(o, store, false);
				} catch (IOException e) {
					String msg = Dharma.msg("Dharma.repo.servlet.HttpRepoService.PathXMLError", uuid);
					throw new PersistenceException(msg, e);
				}
			}
			response.getOutputStream().close();
		}
	}

	/**
	 * Wraps the object and everything returned with it into one DharmaObjectList, so the client
	 * receives a single XML document instead of several.
	 */
	private void doGetByIdAndReferences(HttpServletRequest request, final HttpServletResponse response, ServletContext context) 
			throws PersistenceException, IOException {
		String uuid = request.getParameter("uuid");
		AbstractConnection local = getLocalConnection(request, context, false);
		// The list is built before the store, so a failed lookup never writes a partial response.
		final DharmaObjectList list = new DharmaObjectList(local.getByIdAndReferences(uuid, GetOptions.NO_SECURE));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				return null;
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return HttpXMLStore.getOutputStream(response.getOutputStream());
			}};
		try {
			getSerializer(local).write(list, store, false);
		} catch (IOException e) {
			String msg = Dharma.msg("Dharma.repo.servlet.HttpRepoService.PathXMLError", uuid);
			throw new PersistenceException(msg, e);
		}
		response.getOutputStream().close();
}

	/**
	 * The connection returns full referring objects, but only their uuids are sent, one per line.
	 */
	private void doGetReferrersToUuid(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		List<IDharmaObject> refs = local.getReferrersToUuid(uuid);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());			
		for (IDharmaObject o : refs){
			writer.println(o.getDharmaUuid());
		}

		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * Same output shape as doGetReferrersToUuid, with the referrers looked up by path.
	 */
	private void doGetReferrersToPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String path = request.getParameter("path");
		List<IDharmaObject> refs = local.getReferrersToPath(path);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());			
		for (IDharmaObject o : refs){
			writer.println(o.getDharmaUuid());
		}

		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * The connection already returns uuids here, so they are written out unchanged.
	 */
	private void doGetUuidReferrersToPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String path = request.getParameter("path");
		List<String> refs = local.getUuidReferrersToPath(path);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());			
		for (String uuid : refs){
			writer.println(uuid);
		}

		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * Works in two modes. With a "uuid" parameter the answer is plain text, one uuid per line.
	 * Without it, the body must hold an XML-serialized Set of uuids, and the answer is an
	 * XML-serialized List. "recurse" defaults to true when absent, and any value other than "true"
	 * (in any letter case) turns it off.
	 */
	private void doGetUuidReferrersToUuid(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		boolean recurse = true; 
		String recurseArg = request.getParameter("recurse");
		if (recurseArg != null) {
			recurse = Boolean.parseBoolean(recurseArg);
		}
		if (uuid == null) {
			// massive, use serialization
			Set<String> uuids = (Set<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
			List<String> refs = local.getUuidReferrersToUuids(uuids, recurse);
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), refs, true);
		} else {
			List<String> refs = local.getUuidReferrersToUuid(uuid, recurse);
			response.setContentType("text/plain");
			PrintWriter writer = new PrintWriter(response.getOutputStream());			
			for (String ref : refs){
				writer.println(ref);
			}

			writer.flush();
			writer.close();
			response.getOutputStream().close();
		}
	}

	/**
	 * Single-uuid form of the reference lookup. recurse has the same default as in
	 * doGetUuidReferrersToUuid, and the output is plain text.
	 */
	private void doGetReferencesOfUuid(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		boolean recurse = true; 
		String recurseArg = request.getParameter("recurse");
		if (recurseArg != null) {
			recurse = Boolean.parseBoolean(recurseArg);
		}
		List<String> refs = local.getReferencesOfUuid(uuid, recurse);
		response.setContentType("text/plain");
		PrintWriter writer = new PrintWriter(response.getOutputStream());			
		for (String ref : refs){
			writer.println(ref);
		}

		writer.flush();
		writer.close();
		response.getOutputStream().close();
	}

	/**
	 * Batch form that always reads an XML-serialized List of uuids from the body and returns the
	 * combined references as an XML List.
	 */
	private void doGetReferencesOfUuids(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		boolean recurse = true; 
		String recurseArg = request.getParameter("recurse");
		if (recurseArg != null) {
			recurse = Boolean.parseBoolean(recurseArg);
		}
		List<String> uuids = (List<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		List<String> refs = local.getReferencesOfUuids(uuids, recurse);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), refs, true);
	}


	/**
	 * The body is an XML-serialized List of uuids, and the result is one CommitInfo list written
	 * back as XML.
	 */
	private void doGetCommitInfo(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		Connection local = getLocalConnection(request, context, false);
		List<String> uuids = (List<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		List<CommitInfo> result = local.getCommitInfo(uuids);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), result, true);
	}

	/**
	 * Without a uuid, returns metadata for the whole repository, filtered by returnSealed (default
	 * true). With a uuid, returns that object's metadata, and returnSealed is ignored. The reply
	 * uses writeSerializedObject, not writeXmlObject, so clients must decode it with the matching
	 * reader.
	 */
	private void doGetMetaDataById(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		boolean returnSealed = true;
		String returnSealedArg = request.getParameter("returnSealed");
		if (returnSealedArg != null) {
			returnSealed = Boolean.parseBoolean(returnSealedArg);
		}
		
		if (uuid == null) {
			HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getMetaDataById(returnSealed));
		} else {
			HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getMetaDataById(uuid));
		}
	}
	
	/**
	 * Object state for one uuid, returned as XML.
	 */
	private void doGetObjectState(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), local.getObjectState(uuid), true);
	}
	
	/**
	 * The parameter accepts either a uuid or a path. "filter" defaults to 0, and a non-numeric
	 * value throws NumberFormatException, which becomes a 500.
	 */
	private void doGetChildObjectState(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuidOrPath = request.getParameter("uuidOrPath");
		int filter = 0; 
		String filterArg = request.getParameter("filter");
		if (filterArg != null) {
			filter = Integer.parseInt(filterArg);
		}
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), local.getChildObjectState(uuidOrPath, filter), true);
	}

	/**
	 * Takes no parameters beyond those of the connection and returns the orphaned states as XML.
	 */
	private void doGetOrphanedObjectStates(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), local.getOrphanedObjectStates(), true);
	}

	/**
	 * startIndex and chunkSize have no defaults. If either is missing or not a number,
	 * Integer.parseInt throws and the request ends in a 500. resolvePath and sorted default to
	 * false.
	 */
	private void doGetDeletedObjects(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		String startIndex = request.getParameter("startIndex");
		String chunkSize = request.getParameter("chunkSize");
		boolean resolvePath = Boolean.valueOf(request.getParameter("resolvePath"));
		boolean sorted = Boolean.valueOf(request.getParameter("sorted"));
		HttpRepoConnection.writeSerializedObject(response.getOutputStream(),
				local.getDeletedObjects(Integer.parseInt(startIndex), Integer.parseInt(chunkSize), resolvePath, sorted));
	}
	

	/**
	 * Metadata for a single path, written in the serialized format like the other metadata
	 * handlers.
	 */
	private void doGetMetaDataByPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String path = request.getParameter("path");
		HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getMetaDataByPath(path));
	}

	private void doGetMetaDataInPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String path = request.getParameter("path");
		HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getMetaDataInPath(path));
	}

	/**
	 * Comments are included only when populateComments is "true" in any letter case. Otherwise the
	 * lookup leaves them out.
	 */
	private void doGetAllMetaDataById(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		String populateComments = request.getParameter("populateComments");
		Connection.GetMetaDataOptions option = Connection.GetMetaDataOptions.LEAVEOUT_COMMENTS;
		if (Boolean.valueOf(populateComments)) {
			option = Connection.GetMetaDataOptions.POPULATE_COMMENTS;
		}
		HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getAllMetaDataById(uuid, option));
	}

	/**
	 * includeDeleted defaults to false through Boolean.valueOf. This handler and the next differ
	 * only in addressing the parent by path or by uuid.
	 */
	private void doGetChildMetaDataByPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String path = request.getParameter("path");
		boolean includeDeleted = Boolean.valueOf(request.getParameter("includeDeleted"));
		HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getChildMetaDataByPath(path, includeDeleted));
	}

	private void doGetChildMetaDataById(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		boolean includeDeleted = Boolean.valueOf(request.getParameter("includeDeleted"));
		HttpRepoConnection.writeSerializedObject(response.getOutputStream(), local.getChildMetaDataById(uuid, includeDeleted));
	}

	/**
	 * The path defaults to the root "/" and flags default to 0. Both are parsed before the
	 * connection is resolved, so a non-numeric flags value fails before credentials are checked,
	 * although both failures end as a 500.
	 */
	private void doGetAllByPath(HttpServletRequest request, final HttpServletResponse response,ServletContext context) throws IOException, PersistenceException {
		String path = request.getParameter("path");
		if (path == null) {
			path = "/";
		}
		int flags = 0; 
		String flagsArg = request.getParameter("flags");
		if (flagsArg != null) {
			flags = Integer.parseInt(flagsArg);
		}
		AbstractConnection local = getLocalConnection(request, context, false);
		// All matching objects are serialized as one DharmaObjectList document, like
		// doGetByIdAndReferences.
		final DharmaObjectList list = new DharmaObjectList(local.getAllByPath(path, flags));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				return null;
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return HttpXMLStore.getOutputStream(response.getOutputStream());
			}};
			try {
				getSerializer(local).write(list, store, false);
			} catch (IOException e) {
				String msg = Dharma.msg("Dharma.repo.servlet.HttpRepoService.PathXMLError", path);
				throw new PersistenceException(msg, e);
			}
			response.getOutputStream().close();
	}

	/**
	 * A missing criteria string becomes empty rather than null before it reaches the connection.
	 * The matching objects come back as one serializer XML list.
	 */
	private void doSearchObjects(HttpServletRequest request, final HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String criteria = request.getParameter("criteria");
		if (criteria == null) {
			criteria = "";
		}
		AbstractConnection local = getLocalConnection(request, context, false);
		final DharmaObjectList list = new DharmaObjectList(local.searchObjects(criteria));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				return null;
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return HttpXMLStore.getOutputStream(response.getOutputStream());
			}
		};
		try {
			getSerializer(local).write(list, store, false);
		} catch (IOException e) {
			String msg = Dharma.msg("Dharma.repo.servlet.HttpRepoService.SearchXMLError", criteria);
			throw new PersistenceException(msg, e);
		}
		response.getOutputStream().close();
	}
	
	/**
	 * Shares the criteria default with doSearchObjects, but returns a RepoSearchResults value
	 * through writeXmlObject instead of serialized objects.
	 */
	private void doSearchDocuments(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String criteria = request.getParameter("criteria");
		if (criteria == null) {
			criteria = "";
		}
		Connection local = getLocalConnection(request, context, false);
		RepoSearchResults results = local.searchDocuments(criteria);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), results, true);
	}

	/**
	 * The body is a CommitCommand that carries both the uuids and the commit context. revert and
	 * force default to false. The body is read before the connection is resolved, so a malformed
	 * body fails before the credential check.
	 */
	private void doCheckin(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		boolean revert = Boolean.parseBoolean(request.getParameter("revert"));
		boolean force = Boolean.parseBoolean(request.getParameter("force"));

		CommitCommand command = (CommitCommand)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		List<String> uuids = command.getUuids();
		CommitContext checkinContext = command.getCheckinContext();
		
		Connection local = getLocalConnection(request, context, false);
		List<Checkout> checkouts = local.checkin(uuids, revert, force, checkinContext);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), checkouts, true);
	}
	
	/**
	 * The literal text "null" is compared through StringUtils and, on a match, replaced with a
	 * real null before it is passed to the connection, the same value an absent parameter gives.
	 */
	private void doSetCurrentSnapshot(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String uuid = request.getParameter("uuid");
		if (StringUtils.equals(uuid, "null", true)) {
			uuid = null;
		}
		Connection local = getLocalConnection(request, context, false);
		local.setCurrentSnapshot(uuid);
	}

	/**
	 * The body is a RepoSnapshotInfo. Nothing is written back, so an empty 200 response is the
	 * success signal.
	 */
	private void doSaveSnapshot(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		RepoSnapshotInfo info = (RepoSnapshotInfo)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		local.saveSnapshot(info);
	}
	
	/**
	 * Removes the snapshot named by the "name" parameter, and like the save handler it returns no
	 * body.
	 */
	private void doRemoveSnapshot(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		String name = request.getParameter("name");
		AbstractConnection local = getLocalConnection(request, context, false);
		local.deleteSnapshot(name);
	}

	/**
	 * Returns the full list of snapshot descriptions as XML.
	 */
	private void doGetSnapshots(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		Connection local = getLocalConnection(request, context, false);
	
		List<RepoSnapshotInfo> snapshots = local.getSnapshots();
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), snapshots, true);
	}
	
	/**
	 * The current snapshot uuid is written as XML even when it is null, so the client always
	 * receives one object.
	 */
	private void doGetCurrentSnapshot(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		Connection local = getLocalConnection(request, context, false);
		String uuid = local.getCurrentSnapshot();
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), uuid, true);
	}
	
	/**
	 * Every flag is read with parseBoolean, so a missing flag is false. The body is an
	 * XML-serialized List of uuids, and the resulting Checkout list is written back as XML.
	 */
	private void doCheckout(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		boolean recurse = Boolean.parseBoolean(request.getParameter("recurse"));
		boolean force = Boolean.parseBoolean(request.getParameter("force"));
		boolean checkoutSealed = Boolean.parseBoolean(request.getParameter("checkoutSealed"));
		boolean ignoreCheckoutFailures = Boolean.parseBoolean(request.getParameter("ignoreCheckoutFailures"));
		boolean commit = Boolean.parseBoolean(request.getParameter("commit"));
		@SuppressWarnings("unchecked")
		List<String> uuids = (List<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		
		Connection local = getLocalConnection(request, context, false);
		List<Checkout> checkouts = local.checkout(uuids, recurse, force, checkoutSealed, ignoreCheckoutFailures);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), checkouts, true);
	}
	
	/**
	 * Streams its reply. Zero or more ProgressMessage objects from the monitor come first, then
	 * either the Checkout list or the throwable, then an EndStream marker. Every object except the
	 * marker is written with the last argument false. Failures inside the try never reach
	 * doService, so the status is not changed to 500 for them. A failure while reading the body,
	 * before the try, still does reach doService.
	 */
	private void doWorkspaceCheckout(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		boolean recurse = Boolean.parseBoolean(request.getParameter("recurse"));
		boolean force = Boolean.parseBoolean(request.getParameter("force"));
		boolean checkoutSealed = Boolean.parseBoolean(request.getParameter("checkoutSealed"));
		boolean ignoreCheckoutFailures = Boolean.parseBoolean(request.getParameter("ignoreCheckoutFailures"));
			
		@SuppressWarnings("unchecked")
		List<String> uuids = (List<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		
		try {
			Connection local = getLocalConnection(request, context, false);
			List<Checkout> checkouts = local.workspaceCheckout(uuids, recurse, force, checkoutSealed, ignoreCheckoutFailures, 
					new HttpResponseProgressMonitor(response));
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), checkouts, false);
		} catch (Throwable t) {
			// errors are sent to the client in the response stream
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), t, false);
		} finally {
			// Written in finally, so the stream ends with the marker after a success or a caught
			// failure alike.
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), new HttpRepoConnection.EndStream(), true);
		}
	}

	/**
	 * Follows the same streaming layout as doWorkspaceCheckout. Before the call, the deserialized
	 * parameters get a progress monitor bound to this response, replacing whatever the
	 * progressMonitor field held after deserialization.
	 */
	private void doWorkspaceCheckin(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		CheckinRequest.CheckinParameters parms = (CheckinRequest.CheckinParameters)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		
		try {
			Connection local = getLocalConnection(request, context, false);
			parms.progressMonitor = new HttpResponseProgressMonitor(response);
			CheckinResponse checkinResponse =local.workspaceCheckin(parms);
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), checkinResponse, false);
		} catch (Throwable t) {
			// errors are sent to the client in the response stream
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), t, false);
		} finally {
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), new HttpRepoConnection.EndStream(), true);
		}
	}

	/**
	 * The body is an XML-serialized Set of uuids, and the connection's hierarchy over them comes
	 * back as one TreeNode of uuid strings.
	 */
	private void doGetHierarchy(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		@SuppressWarnings("unchecked")
		Set<String> uuids = (Set<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);			
		
		Connection local = getLocalConnection(request, context, false);
		TreeNode<String> tree = local.getHierarchy(uuids);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), tree, true);
	}
	
	/**
	 * A single checkout record for the uuid, written as XML even when the connection returns null.
	 */
	private void doGetCheckout(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String uuid = request.getParameter("uuid");

		Connection local = getLocalConnection(request, context, false);
		Checkout co = local.getCheckout(uuid);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), co, true);
	}
	
	/**
	 * Reached through the "getMyCheckouts" action name. It returns a Checkouts value limited to
	 * the given path.
	 */
	private void doGetMyCheckoutsInPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String path = request.getParameter("path");
		
		Connection local = getLocalConnection(request, context, false);
		Checkouts cos = local.getMyCheckoutsInPath(path);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), cos, true);
	}
	
	/**
	 * resolvePath is false unless the parameter is "true" in any letter case.
	 */
	private void doGetCheckouts(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String booleanStr = request.getParameter("resolvePath");
		
		Connection local = getLocalConnection(request, context, false);
		Checkouts cos = local.getCheckouts(Boolean.valueOf(booleanStr));
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), cos, true);
	}
	
	/**
	 * The boolean answer is written as an XML object, not as plain text, so it must be read with
	 * readXmlObject.
	 */
	private void doHasChangesCheckoutsInPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String path = request.getParameter("path");
		
		Connection local = getLocalConnection(request, context, false);
		boolean result = local.hasChangesCheckoutsInPath(path);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), result, true);
	}
	
	private void doHasCheckoutsByOthersInPath(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws PersistenceException, IOException {
		String path = request.getParameter("path");
		
		Connection local = getLocalConnection(request, context, false);
		boolean result = local.hasCheckoutsByOthersInPath(path);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), result, true);
	}
	

	/**
	 * Write handlers such as this one read the object XML from the request body through a
	 * read-only store. They call resolveRefs on the connection between deserialization and the
	 * change itself; add, save, delete and move all use this same order. "secure" defaults to
	 * false. add returns no body.
	 */
	private void doAdd(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		final AbstractConnection local = getLocalConnection(request, context, false);
		boolean secure = Boolean.parseBoolean(request.getParameter("secure"));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				// Wraps the raw request stream so the serializer reads the same framing that
				// HttpXMLStore writes on the client side.
				return HttpXMLStore.getInputStream(request.getInputStream());
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return null;
			}};
		IDharmaObject o =  getSerializer(local).read(store);
		local.resolveRefs();
		local.add(o, secure);
	}
	
	/**
	 * Same read, resolveRefs and mutate order as doAdd, but it calls save. The path logged at the
	 * end is taken from the deserialized object.
	 */
	private void doSave(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		final AbstractConnection local = getLocalConnection(request, context, false);
		boolean secure = Boolean.parseBoolean(request.getParameter("secure"));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				return HttpXMLStore.getInputStream(request.getInputStream());
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return null;
			}};
		IDharmaObject o =  getSerializer(local).read(store);
		local.resolveRefs();
		local.save(o, secure);
		_log.debug("Remotely update " + o.getDharmaPath());
	}
	
	/**
	 * The only write handler with a response body: it writes the list of strings returned by
	 * delete back as XML. "recurse" defaults to false.
	 */
	private void doDelete(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		final AbstractConnection local = getLocalConnection(request, context, false);
		boolean secure = Boolean.parseBoolean(request.getParameter("secure"));
		boolean recurse = Boolean.parseBoolean(request.getParameter("recurse"));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				return HttpXMLStore.getInputStream(request.getInputStream());
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return null;
			}};
		IDharmaObject o =  getSerializer(local).read(store);
		local.resolveRefs();
		List<String> result = local.delete(o, secure, recurse);
		HttpRepoConnection.writeXmlObject(response.getOutputStream(), result, true);
		_log.debug("Remotely delete " + o.getDharmaPath());
	}
	
	/**
	 * Deserializes the object from the body, with the same reference resolution as the other write
	 * handlers, then passes it to move.
	 */
	private void doMove(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		final AbstractConnection local = getLocalConnection(request, context, false);
		boolean secure = Boolean.parseBoolean(request.getParameter("secure"));
		XMLStore store = new XMLStore() {
			@Override
			public String getXMLSourceName() throws IOException {
				return null;
			}
			@Override
			protected InputStream getInputStream() throws IOException {
				return HttpXMLStore.getInputStream(request.getInputStream());
			}
			@Override
			protected OutputStream getOutputStream() throws IOException {
				return null;
			}};
		IDharmaObject o =  getSerializer(local).read(store);
		local.resolveRefs();
		local.move(o, secure);
		_log.debug("Remotely moved " + o.getDharmaPath());
	}
	
	/**
	 * The body is the CommitContext. After the commit the connection cache is cleared with true,
	 * the same argument doClearCache passes for clearPinned.
	 */
	private void doCommit(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		local.commit(getCheckinContext(request));
		local.clearCache(true);
		_log.debug("Remotely committed " + local.getConnectionId());
	}
	
	/**
	 * Reads the entire request body as one XML-serialized CommitContext. A body holding another
	 * type fails on the cast.
	 */
	private CommitContext getCheckinContext(HttpServletRequest request) throws IOException {
		CommitContext context = (CommitContext)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
		return context;
	}
	
	/**
	 * Takes no body or parameters beyond those of the connection, and writes no reply.
	 */
	private void doRollBack(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		local.rollback();
		_log.debug("Remotely rollback " + local.getConnectionId());
	}
	
	/**
	 * Admin-only. The admin check runs before the connection is resolved.
	 */
	private void doReindex(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		checkIsAdmin(request, context);
		AbstractConnection local = getLocalConnection(request, context, false);
		local.reindex();
		_log.debug("Remotely reindex " + local.getConnectionId());
	}
	
	/**
	 * Purging a single uuid needs no admin rights on a WorkspaceConnection but does on any other
	 * connection. Purging with no uuid always requires admin. In every case the connection is
	 * resolved before the admin check runs.
	 */
	private void doPurge(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {	
		AbstractConnection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		if (uuid != null) {
			if (local instanceof WorkspaceConnection) {
				local.purge(uuid);
			} else {
				checkIsAdmin(request, context);
				local.purge(uuid);
			}
		} else {
			checkIsAdmin(request, context);
			local.purge();
		}
		_log.debug("Remotely purge " + local.getConnectionId());
	}
	
	/**
	 * The connection id is still read for the log line after close.
	 */
	private void doClose(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		local.close();
		_log.debug("Remotely closed " + local.getConnectionId());
	}
	
	/**
	 * Admin-only, and checked before the connection is resolved.
	 */
	private void doShutdown(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		checkIsAdmin(request, context);
		AbstractConnection local = getLocalConnection(request, context, false);
		local.shutdown();
		_log.debug("Remotely shutdown " + local.getConnectionId());
	}
	
	/**
	 * Admin-only. The backup goes to a fresh temporary .jar file, which is then streamed as
	 * application/octet-stream. If backup throws a PersistenceException, the file is deleted and
	 * the exception rethrown. Once streaming starts, the finally block closes the response and
	 * deletes the file whether or not the copy succeeded.
	 */
	private void doBackup(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		checkIsAdmin(request, context);
		Connection local = getLocalConnection(request, context, false);
		File f = File.createTempFile("backup", ".jar");
		try {
			local.backup(f);
		} catch (PersistenceException ex) {
			f.delete();
			throw ex;
		}
		try {
			response.setContentType("application/octet-stream");
			FileInputStream fis = new FileInputStream(f);
			try {
				HttpRepoConnection.copyStream(fis, response.getOutputStream());
			} finally {
				fis.close();
			}
		} finally {
			response.getOutputStream().close();
			f.delete();
		}
	}
		
	/**
	 * Debug information is written straight to the response, with no content type set.
	 */
	private void doDebug(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		Connection local = getLocalConnection(request, context, false);
		local.dumpDebugInfo(response.getOutputStream());
	}
	
	/**
	 * Long poll for repository events on the caller's connection. Under the lock of the buffered
	 * listener, it suspends on a Jetty continuation only when the listener holds no events, for at
	 * most CONTINUATION_TIMEOUT. It then drains whatever the listener holds. A poll that times out
	 * returns an empty list.
	 */
	private void doGetEvents(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		List<RepoEvent> batch = new ArrayList<RepoEvent>();
		try {
			AbstractConnection local = getLocalConnection(request, context, false);	
			BufferingEventChannelListener<RepoEvent> listener = local.getBufferedEventListener();

			// The listener is passed as the continuation's mutex. On a container that suspends by
			// retry, suspend throws RetryRequest and the whole handler runs again when the request
			// is dispatched again.
			Continuation continuation = ContinuationSupport.getContinuation(request, listener);
			synchronized (listener) {
				if (0 == listener.getNofEvents()) {
					// the listener has no events to report.
					// we will join the waiting crowd
					// however, the busy lock on the buffering listener is what preserves the atomicity
					listener.setContinuation(continuation);
					if (_log.isDebugEnabled()) {
						_log.debug("Waiting for events");
					}
					// suspend returns false on timeout; that case is only logged, and the code
					// falls through to an empty drain.
					if (! continuation.suspend(CONTINUATION_TIMEOUT)) {
						if (_log.isDebugEnabled()) {
							_log.debug("Timeout waiting for events");
						}
					}
				}
				// The continuation is cleared before draining, so the listener does not keep a
				// reference to a request that has already finished.
				listener.setContinuation(null);
				// Taking the events and flushing them happen in one call under the same lock, so
				// an event is delivered to one poll at most. Only each event's payload is sent
				// back.
				List<Pair<String, Event<RepoEvent>>> events = listener.getEventsAndFlush();
				for (Pair<String, Event<RepoEvent>> pair : events) {
					batch.add(pair.getSecond().getPayload());
				}
			}
			
		} catch (PersistenceException pe) {
			if (_log.isDebugEnabled()) {
				_log.debug(pe);
			}
		}
		try {
			// XStream's StreamException on the final write is ignored, because the client may
			// already have gone away after the long wait.
			HttpRepoConnection.writeXmlObject(response.getOutputStream(), batch, true);
		}catch (StreamException se) {
			// ignored: the response may already be closed
		}
	}
		
	/**
	 * The only caller that passes open=true to getLocalConnection. It answers with a
	 * java.util.Properties text body holding the read-only state, the two settings from the
	 * defaults, the repository id and whether checkout is used. The output stream is closed in
	 * finally even if reading a property throws.
	 */
	private void doOpen(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		
		AbstractConnection local = getLocalConnection(request, context, true);
		try {
			Properties p = new Properties();
			p.setProperty("readOnly", String.valueOf(local.isReadOnly()));
			p.setProperty("dharma.repo.direct_connect.admin_only", String.valueOf(directConnectAdminOnly));
			p.setProperty("dharma.repo.promoter_publish_only", String.valueOf(onlyPromoterCanPublish));
			p.setProperty("repositoryId", String.valueOf(local.getRepositoryId()));
			p.setProperty("use_checkout", String.valueOf(local.useCheckout()));
			p.store(response.getOutputStream(), "");
		} finally {
			response.getOutputStream().close();
		}		
	}
	
	/**
	 * Admin-only upload of a whole repository. The request body, a zip archive, is copied to a
	 * temporary file and then extracted under <home>/<repo>, replacing anything already there. A
	 * missing "repo" parameter does nothing and writes no error.
	 */
	private void doPutRepo(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		// check is admin
		checkIsAdmin(request, context);
		
		String repo = request.getParameter("repo");
		if (repo != null) {
			File file = File.createTempFile("tmp", ".zip");
			FileOutputStream fos = null;
			try {
				fos= new FileOutputStream(file); 
				HttpRepoConnection.copyStream(request.getInputStream(), fos);
				request.getInputStream().close();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
		
			try {
				extractArchive(file, HomeUtil.getBravetecHome()+File.separator+repo);
			} finally {
				// The uploaded archive is deleted whether or not extraction succeeds.
				file.delete();
			}
		}		
	}
	
	/**
	 * Treats the uploaded file as an archive through TrueZIP's File. It deletes the target
	 * directory with everything in it, recreates the directory, and copies every entry into it.
	 * umount in finally releases the archive state that TrueZIP keeps for the file.
	 */
	private void extractArchive(File file, String dir) throws IOException {
		de.schlichtherle.io.File fromFile = new de.schlichtherle.io.File(file);
		try {
			File newDir = new File(dir);
			FileUtils.deleteDirectory(newDir);
			newDir.mkdirs();
			 fromFile.copyAllTo(newDir);
		} finally {
			de.schlichtherle.io.File.umount(fromFile);
		}
	}
	
	/**
	 * Admin-only download of <home>/<repo>. A directory is first zipped into a temporary archive,
	 * and that temporary file is deleted after streaming. A plain file is streamed as it is and is
	 * never deleted. A missing "repo" parameter leaves the response empty.
	 */
	private void doGetRepo(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		// check is admin
		checkIsAdmin(request, context);
		String repo = request.getParameter("repo");
		
		if (repo != null) {
			File file = new File(HomeUtil.getBravetecHome()+File.separator+repo);
			boolean archived = false;
			if (file.isDirectory()) {
				try {
					file = createArchive(file);
					archived = true;
				} catch (IOException e) {
					throw new PersistenceException(e);
				}
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				HttpRepoConnection.copyStream(fis, response.getOutputStream());
				response.getOutputStream().close();
			} finally {
				if (fis != null) {
					fis.close();
				}
				if (archived) {
					file.delete();
				}
			}
		}		
	}
	
	/**
	 * createTempFile is used only to reserve a unique name. The file is deleted at once so TrueZIP
	 * can create the archive at that path. The archive reaches disk when umount runs in finally,
	 * so the returned file is complete only after that.
	 */
	private File createArchive(File file) throws IOException {
		File tmpFile = File.createTempFile("tmp", ".zip");
		tmpFile.delete();
		de.schlichtherle.io.File archive = new de.schlichtherle.io.File(tmpFile);
		try {
			archive.copyAllFrom(file);
		} finally {
			de.schlichtherle.io.File.umount(archive);
		}
		
		return tmpFile;
	}
	
	/**
	 * clearPinned is false unless the parameter is "true" in any letter case.
	 */
	private void doClearCache(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		_log.debug("Clearing cache");
		Connection local = getLocalConnection(request, context, false);
		boolean clearPinned = Boolean.parseBoolean(request.getParameter("clearPinned"));
		local.clearCache(clearPinned);
	}
	
	/**
	 * Passes the client's clientId to the connection's initBufferedListener. doGetEvents later
	 * polls the same connection through getBufferedEventListener.
	 */
	private void doListenerAdded(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		_log.debug("Clearing cache");
		String clientId = request.getParameter("clientId");
		AbstractConnection local = getLocalConnection(request, context, false);
		local.initBufferedListener(clientId);
	}
	
	/**
	 * Evicts either the single uuid parameter or, when it is absent, an XML-serialized Set of
	 * uuids read from the body.
	 */
	private void doEvict(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws IOException, PersistenceException {
		AbstractConnection local = getLocalConnection(request, context, false);
		String uuid = request.getParameter("uuid");
		if (uuid == null) {
			Set<String> uuids = (Set<String>)HttpRepoConnection.readXmlObject(request.getInputStream(), true);
			local.evict(uuids);
		} else {
			local.evict(uuid);
		}
	}
		
	/**
	 * A new serializer is built for every request, bound to the given connection's resolver
	 * factory, and none is reused across requests.
	 */
	private DharmaXMLSerializer getSerializer(AbstractConnection conn) {
		DharmaXMLSerializer localSerializer = new DharmaXMLSerializer(conn.getResolverFactory(), true);
		return localSerializer;
	}

	/**
	 * getCredentials already throws for an unauthenticated session, so only an authenticated
	 * caller reaches the administrator test. A non-administrator gets a PersistenceException,
	 * which becomes a 500 in doService.
	 */
	private void checkIsAdmin(HttpServletRequest request, ServletContext context) throws PersistenceException, IOException {
		DharmaAuthentication auth = getCredentials(request, context);
		if (auth != null && auth.isAdministrator()) {
			return;
		}
		throw new PersistenceException(Dharma.msg("Dharma.repo.servlet.HttpRepoService.AuthorizationError"));
	}

	/**
	 * Progress monitor that turns each callback into one ProgressMessage written to the response
	 * and flushed at once, so the client sees it while the workspace operation is still running.
	 * Each message sets only the field for its callback and leaves the others null. An IOException
	 * on write is swallowed, so a broken client connection does not interrupt the operation
	 * itself.
	 */
	private static final class HttpResponseProgressMonitor implements IProgressMonitor {
		private final HttpServletResponse response;
		private HttpResponseProgressMonitor(HttpServletResponse response) {
			this.response = response;
		}
		@Override
		public int getMaxProgress() {
			// Both bounds report 0, so this monitor declares no fixed progress range to its
			// caller.
			return 0;
		}
		@Override
		public int getMinProgress() {
			return 0;
		}
		@Override
		public void setKeepSpinning(boolean keepSpinning) {
			try {
				// The constructor arguments are message, absolute progress, relative progress and
				// keep-spinning, in that order, as the four setters show. This one fills only the
				// last.
				HttpRepoConnection.writeXmlObject(response.getOutputStream(), 
						new ProgressMessage(null, null, null, keepSpinning),
						false);
				response.getOutputStream().flush();
			} catch (IOException ex) {	
				// ignore, probably closed with error...
			}
		}
		@Override
		public void setProgress(int progress) {
			try {
				HttpRepoConnection.writeXmlObject(response.getOutputStream(), 
						new ProgressMessage(null, progress, null, null),
						false);
				response.getOutputStream().flush();
			} catch (IOException ex) {	
				// ignore, probably closed with error...
			}
		}
		@Override
		public void setProgressMessage(String msg) {
			try {
				HttpRepoConnection.writeXmlObject(response.getOutputStream(), 
						new ProgressMessage(msg, null, null, null),
						false);
				response.getOutputStream().flush();
			} catch (IOException ex) {	
				// ignore, probably closed with error...
			}
		}
		@Override
		public void setRelativeProgress(double somewhere) {
			// Carries the double value unchanged in the third slot, with no scaling applied here.
			try {
				HttpRepoConnection.writeXmlObject(response.getOutputStream(), 
						new ProgressMessage(null, null, somewhere, null),
						false);
				response.getOutputStream().flush();
			} catch (IOException ex) {	
				// ignore, probably closed with error...
			}
		}		
	}
}
