/*
 * Stand-in for the original JDBC driver's connection type: the stub driver's connections
 * implement it over a PostgreSQL connection.
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection
{
  /** The physical connection: the driver's connection is its own. */
  OracleConnection _getPC();

  /** The number of rows fetched at a time by this connection's statements. */
  void setDefaultRowPrefetch(int rows) throws SQLException;
}
