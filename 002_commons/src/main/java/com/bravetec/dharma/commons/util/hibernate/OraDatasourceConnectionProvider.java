package com.bravetec.dharma.commons.util.hibernate;

import com.bravetec.dharma.commons.util.Dharma;
import com.bravetec.dharma.commons.util.StringUtils;
import com.bravetec.dharma.commons.util.logging.LogPrintStream;

import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OraConnectionSniffer;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.driver.OracleLog;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;
import oracle.ons.ONS;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;

/**
 * Version of the parent class capable to handling the Oracle-specific tricks like
 * logging and detecting broken connections.
 * 
 */
public class OraDatasourceConnectionProvider extends SimpleDatasourceConnectionProvider {

	/**
	 * Fixed name under which configure() registers the Oracle connection cache, then binds the
	 * datasource to that cache.
	 */
	private static final String CONNECTION_CACHE_NAME = "HP_OO_ConnectionCache";
	
	/**
	 * A random suffix makes this name different each time the class is loaded.
	 */
	@SuppressWarnings("boxing")
	public static final String CACHE_NAME = "PASConnectionCache-" + UUID.randomUUID();

	/**
	 * Holds one permit per connection allowed by MaxLimit. doGetConnection() takes a permit, and
	 * closeConnection() gives it back, so at most poolSize connections are checked out at once.
	 */
	private Semaphore connectionPermits = null;
	private int connectionRetryTimeSeconds = 10;
	private int poolSize = 1;

	/**
	 * Checks whether the given exception indicates a broken connection, i.e. one not
	 * suitable for checkin in the pool.
	 * 
	 * @param ex the SQL exception to check
	 * @return true if the connection is unrecoverably broken and must be discarded,
	 * 	false otherwise
	 */
	public static final boolean isConnectionBroken(SQLException ex) {
		
		// if we're dealing with a pooled connection, the cache manager should at least
		// flag broken connection errors which it is aware of; with pooled connections
		// the call below is still not enough in all cases of broken connections
		OracleConnectionCacheManager cacheMgr = null;
		// The cache manager is asked first. If it throws, the error is ignored and the decision
		// falls to the error-code list below.
		try {
			cacheMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
			if (cacheMgr.isFatalConnectionError(ex)) {
				return true;
			}
		} catch (SQLException wtf) {
			// ignore
		}
		
		// for pooled connections we must test for broken connections, identified by known
		// error codes; unfortunately those codes also indicate other kinds of errors (resource
		// scarcity for example), so in this case it is possible that errors are incorrectly
		// identified as broken connections
		switch (ex.getErrorCode()) {
		case 17002: // IO error
		case 17008: // closed connection
		case 17024: // no data read
		case 17410: // no data to read from socket
		case 17447: // broken, see above
		case 3113: // end of file
		case 3114: // protocol error
			return true;
		default:
			return false;
		}
	}

	@Override
	public void configure(Properties props) throws HibernateException {
		setupOracleLogging();
		
		// use parent class to parse basic connection parameters
		super.configure(props);
		// This check runs after super.configure() because the parent may take the datasource from
		// the properties. A null datasource also fails here.
		if (!(getDatasource() instanceof OracleDataSource)) {
			throw new IllegalStateException(Dharma.msg("Dharma.util.hibernate.OraDatasourceConnectionProvider.UnsupportedDataSourceError", getDatasource()));
		}
		OracleDataSource oraDs = (OracleDataSource) getDatasource();
		
		// set datasource URL, if specified - Note: this OVERRIDES
		// the Hibernate configuration so use with care and document it!
		String url = getUrl();
		// The URL overrides the datasource only if it starts with "jdbc:oracle:thin", ignoring
		// case. Any other URL leaves the datasource URL unchanged.
		if (!StringUtils.isBlank(url) && url.toLowerCase().startsWith("jdbc:oracle:thin")) {
			oraDs.setURL(url);
		}
		
		// set user name and password, if specified
		if (!StringUtils.isBlank(getUser())) {
			oraDs.setUser(getUser());
		}
		if (!StringUtils.isBlank(getPass())) {
			oraDs.setPassword(getPass());
		}
		
		// set up connection caching if enabled and if so, configure connection cache:
		Properties connectionCacheProperties = null;
		try {
			if (oraDs.getConnectionCachingEnabled()) {
				OracleConnectionCacheManager cacheMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
				connectionCacheProperties = oraDs.getConnectionCacheProperties();

				// reset ConnectionWaitTimeout parameter to be unlimited if it
				// is not set or if it is set to a value not supported by the
				// platform (MaxInteger is used as unlimited)
				setConnectionWaitTimeout(connectionCacheProperties);

				// setConnectionWaitTimeout() must run before this call, because createCache()
				// reads the adjusted properties.
				cacheMgr.createCache(CONNECTION_CACHE_NAME, oraDs, connectionCacheProperties);
				oraDs.setConnectionCacheName(CONNECTION_CACHE_NAME);
			}
		} catch (SQLException e) {
			throw new HibernateException(e);
		}
		
		initializeConnectionPermits(props, connectionCacheProperties);
	}

	/**
	 * Keeps ConnectionWaitTimeout only if it parses to more than 3600 seconds. Blank, non-numeric,
	 * zero, negative or lower values become Integer.MAX_VALUE. For example, "600" becomes
	 * "2147483647", while "7200" is kept.
	 */
	private void setConnectionWaitTimeout(Properties connectionCacheProperties) {
		boolean mustSetNewValue = true;
		String connWaitProp = connectionCacheProperties.getProperty("ConnectionWaitTimeout");
		if (!StringUtils.isBlank(connWaitProp)) {
			try {
				int timeout = Integer.valueOf(connWaitProp);
				if (timeout <= 0) {
					log.warn("ConnectionWaitTimeout was set to " + timeout + " seconds, which cannot be supported by the system. " + 
						"Overriding with " + Integer.MAX_VALUE + " (wait until a connection is available)");
				} else if (timeout <= 3600) {
					log.warn("ConnectionWaitTimeout was set to " + timeout + " seconds, which is a low value and may cause problems for busy systems. " + 
						"Overriding with " + Integer.MAX_VALUE + " (wait until a connection is available)");
				} else {
					mustSetNewValue = false;
				}
			} catch (Exception ignore) {}
		}
		if (mustSetNewValue) {
			connectionCacheProperties.setProperty("ConnectionWaitTimeout", String.valueOf(Integer.MAX_VALUE));
		}		
	}

	/**
	 * The semaphore is sized from MaxLimit, which defaults to 1. A non-numeric MaxLimit throws
	 * NumberFormatException here. The retry time instead falls back to 10 seconds on any parse
	 * error.
	 */
	private void initializeConnectionPermits(Properties props, Properties connectionCacheProperties) {
		this.poolSize = connectionCacheProperties == null ? 1 : Integer.valueOf(connectionCacheProperties.getProperty("MaxLimit", "1"));
		log.info("Oracle connection pool size: " + this.poolSize);
		this.connectionPermits = new Semaphore(this.poolSize);
		
		// be tolerant regarding configuration problems because this value is not critical
		try {
			String prop = props.getProperty("dharma.hibernate.persistor.connectionRetryTimeSeconds", "10");
			connectionRetryTimeSeconds = Integer.valueOf(prop);
		} catch (Exception ex) {
			connectionRetryTimeSeconds = 10;
		}
	}

	/**
	 * Each logger is checked from least to most verbose, so the most verbose enabled level wins:
	 * debug maps to FINEST, info to INFO, warn to WARNING.
	 */
	private void setupOracleLogging() {
		// enable Oracle JDBC & ONS logging according to application logging specs

		// JDBC
		Log driverLog = LogFactory.getLog("oracle.jdbc");
		boolean enable = false;
		Level level = Level.OFF;
		if (driverLog.isWarnEnabled()) {
			level = Level.WARNING;
			enable = true;
		}
		if (driverLog.isInfoEnabled()) {
			level = Level.INFO;
			enable = true;
		}
		if (driverLog.isDebugEnabled()) {
			level = Level.FINEST;
			enable = true;
		}
		
		if (enable) {
			OracleLog.setTrace(true);
			
			Handler ch = new ConsoleHandler();
	        ch.setLevel(level);
	        Logger oraLogger = Logger.getLogger("oracle.jdbc");
	        oraLogger.addHandler(ch);
	        oraLogger.setLevel(level);
		}
		
		// ONS
		Log onsLog = LogFactory.getLog("oracle.ons");
		enable = false;
		if (onsLog.isWarnEnabled()) {
			level = Level.WARNING;
			enable = true;
		}
		if (onsLog.isInfoEnabled()) {
			level = Level.INFO;
			enable = true;
		}
		if (onsLog.isDebugEnabled()) {
			level = Level.FINEST;
			enable = true;
		}
		
		if (enable) {
			// ONS output at the chosen level goes to stdout, and its stderr is always logged as
			// SEVERE.
			System.setProperty("oracle.ons.debug", "true");
			PrintStream stdout = new LogPrintStream(onsLog, level);
			PrintStream stderr = new LogPrintStream(onsLog, Level.SEVERE);
			ONS.setLogStream(stdout, stderr);
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		// check out connections until we get a good one - if the check-out belongs to a bad
		// connection, we must release it from the pool and try to get another connection
		// because it could still be that the pool is OK (for example the database server
		// is down but comes up again later)
		
		int attempts = 0;
		int NATTEMPTS = 10; // TODO: make configurable
		// Up to NATTEMPTS checkouts, with a sleep after every failed one, including the last. With
		// the default 10 seconds that is about 100 seconds of waiting before the final
		// SQLException.
		while (++attempts <= NATTEMPTS) {
			// this also acquires a permit
			Connection conn = doGetConnection();
			
			// The permit is released here because closeConnection(null) returns early without
			// releasing one.
			if (conn == null) {
				// this is strange - the pool is broken
				connectionPermits.release();
				log.warn("checked out null connection from the pool in attempt#" + attempts);
			} else {
				// test the connection and return if OK
				boolean haveValidConn = false; // FALSE only for strange cases when we got broken or absent conn
				try {
					testConnection(conn);
					if (attempts > 1) {
						log.info("connection check out succeeded in attempt#" + attempts);
					}
					// Set only just before the return, so the finally block closes the connection
					// on every path except success.
					haveValidConn = true; // conn acquired
					return conn;
				} catch (SQLException ex) {
					// this must be a broken pool connection (detected in testConnection)
					log.error("bad connection checked out in attempt#" + attempts + ", reason: " + ex);
					
					// one or more of the pooled connections are broken, this means they cannot be
					// reused and must be disposed
					if (attempts > NATTEMPTS || !isConnectionBroken(ex)) {
						// Errors that do not indicate a broken connection are rethrown at once.
						// The finally block still closes the connection and frees its permit.
						throw ex;
					}
				} finally {
					// closeConnection() also returns the permit taken in doGetConnection().
					if (!haveValidConn) {
						// broken connection from the pool
						closeConnection(conn);
					}
				}
			}
			
			// wait some time before trying again
			log.info("retrying in " + connectionRetryTimeSeconds + " seconds...");
			// Converts seconds to milliseconds, e.g. 10 gives 10000.
			Dharma.sleep(connectionRetryTimeSeconds * 1000);
		}
		
		// all attempts failed
		throw new SQLException(Dharma.msg("Dharma.util.hibernate.OraDatasourceConnectionProvider.ConnectionRetryError", Integer.valueOf(attempts)));
	}

	/**
	 * Delegate called by {@link #getConnection()}. This method does not verify that 
	 * it got a valid connection, it assumes that's already done by the caller.
	 * @return an OracleConnection, {@code null} if possible (see parent)
	 * @throws SQLException
	 */
	protected Connection doGetConnection() throws SQLException {
		// Blocks with no timeout, and ignores interrupts, while all poolSize permits are checked
		// out.
		connectionPermits.acquireUninterruptibly();
		boolean haveConn = false;
		try {
			OracleConnection conn = null;
			conn = (OracleConnection) super.getConnection();
			
			if (log.isDebugEnabled()) {
				log.debug("obtained connection with sessionId=" + OraConnectionSniffer.getSessionId(conn) + 
					", type=" + conn +
					", autocommit=" + conn.getAutoCommit() +
					", approx nr of connections left: " + connectionPermits.availablePermits());
				
				logConnectionCacheStats();
			}
			// Even a null connection counts as obtained. The permit then belongs to the caller,
			// which must release it.
			haveConn = true; // conn may be null
			return conn;
		} finally {
			// The permit is returned here only if the checkout or the debug logging threw.
			if (!haveConn) {
				connectionPermits.release();
			}
		}
	}

	/**
	 * Logs statistics for every cache the manager knows, not only the one created by configure().
	 */
	@SuppressWarnings("boxing")
	private void logConnectionCacheStats() throws SQLException {
		OracleConnectionCacheManager cacheMgr = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
		String[] cacheNames = cacheMgr.getCacheNameList();
		if (cacheNames != null) {
			for (String cacheName : cacheNames) {
				Map<Object, Object> statistics = cacheMgr.getStatistics(cacheName);
				log.debug("Cache '" + cacheName + "' stats: " + StringUtils.mapToString(statistics, ", ", true));
			}
		}
	}

	/**
	 * Must only receive connections obtained through getConnection(). Each call releases a permit,
	 * so extra calls would raise the permit count above poolSize.
	 */
	@Override
	public void closeConnection(Connection conn) throws SQLException {
		if (conn == null) {
			return;
		}
		
		String debugMsg = null;
		boolean isDebug = log.isDebugEnabled();
		// The message is built before the connection is closed, while its session id can still be
		// read.
		if (isDebug) {
			debugMsg = "returned connection with sessionId=" + OraConnectionSniffer.getSessionId((OracleConnection)conn) + 
				", type=" + conn + ", approx nr of connections left: " + connectionPermits.availablePermits();
		}
		try {
			super.closeConnection(conn);
		} finally {
			// The permit is released even if closing the connection throws.
			connectionPermits.release();
			if (isDebug) {
				log.debug(debugMsg);
			}
		}
	}

	private void testConnection(Connection conn) throws SQLException {
		// currently performs no check; every connection is considered valid
	}
	
	private void setNLSLengthSemantics(Connection conn) throws SQLException {
		assert conn != null;
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement("alter session set NLS_LENGTH_SEMANTICS=CHAR");
			stmt.execute();
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (Exception ex) {
					log.warn("could not close SQL statement, reason: " + ex);
				}
			}
		}
	}

	@Override
	protected String connectionToString(Connection conn) {
		return OraConnectionSniffer.connectionToString(conn);
	}
}
