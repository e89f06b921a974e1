/*
 * Checks that SimpleDatasourceConnectionProvider hands out connections from the Spring datasource
 * bean with auto-commit off and closes them when given back. It also checks that the provider
 * fails without a datasource, and that both Unicode SQL Server dialects map character types to
 * their N types.
 */
package com.bravetec.dharma.commons.util.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bravetec.dharma.commons.util.spring.SpringFrameworkUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Collections;
import java.util.Properties;

import org.hibernate.cfg.Environment;
import org.hibernate.connection.ConnectionProvider;
import org.hibernate.connection.ConnectionProviderFactory;
import org.junit.Test;

/** Against the MariaDB on 127.0.0.1:3306 that .ci/run starts. */
public class ConnectionProviderTest {

    @Test
    public void providerHandsOutMariaDbConnectionsAndDialectsUseNTypes() throws Exception {
        Properties props = new Properties();
        props.setProperty(Environment.CONNECTION_PROVIDER, SimpleDatasourceConnectionProvider.class.getName());
        // The second argument passes the datasource bean under the name "datasource". The later
        // call without it is expected to throw IllegalStateException.
        ConnectionProvider provider = ConnectionProviderFactory.newConnectionProvider(props,
                Collections.singletonMap("datasource", SpringFrameworkUtil.getBean("dharma.jdbcDatasource")));
        Connection conn = provider.getConnection();
        try {
            assertFalse(conn.getAutoCommit());
            ResultSet rs = conn.createStatement().executeQuery("select 1 + 1");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        } finally {
            provider.closeConnection(conn);
        }
        // Checked after the finally block, so the test also proves that closeConnection closes the
        // connection.
        assertTrue(conn.isClosed());
        try {
            ConnectionProviderFactory.newConnectionProvider(props).getConnection();
            fail();
        } catch (IllegalStateException expected) {
        }

        // VARCHAR of length 100 becomes nvarchar(100). CLOB is ntext in the 2000 dialect but
        // nvarchar(max) in the newer one.
        assertEquals("nvarchar(100)", new UnicodeSQLServer2000Dialect().getTypeName(Types.VARCHAR, 100, 0, 0));
        assertEquals("nchar(1)", new UnicodeSQLServer2000Dialect().getTypeName(Types.CHAR));
        assertEquals("ntext", new UnicodeSQLServer2000Dialect().getTypeName(Types.CLOB));
        assertEquals("nvarchar(max)", new UnicodeSQLServerDialect().getTypeName(Types.CLOB));
    }
}
