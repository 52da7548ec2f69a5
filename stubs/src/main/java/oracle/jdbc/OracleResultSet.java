/*
 * Stand-in for the original JDBC driver's result set type: the stub driver's result sets
 * implement it over a PostgreSQL result set.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.RAW;

public interface OracleResultSet extends ResultSet
{
  /** A binary column. */
  RAW getRAW(int index) throws SQLException;
}
