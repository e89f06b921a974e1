package com.bravetec.dharma.commons.util.hibernate;

import com.bravetec.dharma.commons.util.Dharma;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.util.PropertiesHelper;

/**
 * Hibernate connection provider backed by a DataSource, set either through setDatasource() or
 * through the configuration properties.
 */
public class SimpleDatasourceConnectionProvider implements ConnectionProvider {

	/**
	 * Logger for this provider and its subclasses.
	 */
	protected final Log log = LogFactory.getLog(getClass());

	private DataSource datasource;

	private String url;
	private String user;
	private String pass;
	private boolean autocommit;

	/**
	 * @return the datasource
	 */
	public DataSource getDatasource() {
		return datasource;
	}

	/**
	 * @param datasource
	 *            the datasource to set
	 */
	public void setDatasource(DataSource datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the user
	 */
	String getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * @return the pass
	 */
	String getPass() {
		return pass;
	}

	/**
	 * @param pass
	 *            the pass to set
	 */
	public void setPass(String pass) {
		this.pass = pass;
	}

	/**
	 * @return the autocommit
	 */
	public boolean isAutocommit() {
		return autocommit;
	}

	/**
	 * @param autocommit
	 *            the autocommit to set
	 */
	public void setAutocommit(boolean autocommit) {
		this.autocommit = autocommit;
	}

	/**
	 * Closing the provider leaves the datasource and its connections untouched.
	 */
	public void close() throws HibernateException {
	}

	public void closeConnection(Connection conn) throws SQLException {
		if (conn == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("closing connection: " + connectionToString(conn));
		}
		conn.close();
	}

	public void configure(Properties props) throws HibernateException {
		// Missing properties leave url, user and pass null, and autocommit false.
		url = PropertiesHelper.getString("hibernate.connection.url", props, null);
		user = PropertiesHelper.getString("hibernate.connection.username", props, null);
		pass = PropertiesHelper.getString("hibernate.connection.password", props, null);
		autocommit = PropertiesHelper.getBoolean("hibernate.connection.autocommit", props, false);

		// fall back to a datasource passed in the properties, if none was set
		if (datasource == null) {
			// Used only when no datasource was set beforehand. A value that is not a DataSource is
			// ignored, leaving the datasource null.
			Object val = props.get("hibernate.connection.datasource");
			if (val instanceof DataSource) {
				datasource = (DataSource) val;
			}
		}

		log.info("configured connection provider for jdbc URL: " + url);
	}

	public Connection getConnection() throws SQLException {
		checkDatasource();
		Connection conn = null;
		// Explicit credentials are used only when both user and pass are non-null. Empty strings
		// still count as set.
		if (user != null && pass != null) {
			conn = datasource.getConnection(user, pass);
		} else {
			conn = datasource.getConnection();
		}
		if (conn != null) {
			// Applied on every checkout, so a pooled connection's earlier autocommit state never
			// carries over.
			conn.setAutoCommit(autocommit);
		}

		if (log.isDebugEnabled()) {
			log.debug("new connection: " + connectionToString(conn));
		}
		return conn;
	}

	/**
	 * Returning false keeps Hibernate from using after-statement connection release with this
	 * provider.
	 */
	public boolean supportsAggressiveRelease() {
		return false;
	}

	/**
	 * Fails if no datasource has been configured.
	 */
	protected void checkDatasource() {
		if (datasource == null) {
			throw new IllegalStateException(Dharma.msg("Dharma.util.hibernate.SimpleDatasourceConnectionProvider.ConfigurationError"));
		}
	}

	/**
	 * Null-safe so that debug logging can print a failed checkout.
	 */
	protected String connectionToString(Connection conn) {
		return conn == null ? "null" : conn.toString();
	}
}
