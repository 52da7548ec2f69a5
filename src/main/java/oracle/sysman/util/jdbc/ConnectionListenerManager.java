package oracle.sysman.util.jdbc;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * The owner of physical connections, to which a ConnectionWrapper gives its connection back
 * when it is closed.
 */
public interface ConnectionListenerManager
{
  void releaseConnection(OracleConnection pc) throws SQLException;
}
