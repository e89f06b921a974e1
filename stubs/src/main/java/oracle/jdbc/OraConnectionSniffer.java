// Stand-in for the Oracle connection sniffer helper (not in ojdbc6): reads a connection's session id.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class OraConnectionSniffer {

    /** The Oracle session id (SID) of the connection, or null if the database returns none. */
    public static String getSessionId(Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select sys_context('USERENV', 'SID') from dual")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Null-safe; adds the session id when it can be read. */
    public static String connectionToString(Connection conn) {
        if (conn == null) {
            return "null";
        }
        try {
            return conn + " sessionId=" + getSessionId(conn);
        } catch (SQLException ex) {
            return conn.toString();
        }
    }
}
