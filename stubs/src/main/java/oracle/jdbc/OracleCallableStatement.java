/*
 * Stand-in for the original JDBC driver's callable statement type: the stub driver's callable
 * statements implement it, running anonymous blocks as PostgreSQL CALLs.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.RAW;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  /** The rows of an OUT parameter registered as OracleTypes.CURSOR. */
  ResultSet getCursor(int index) throws SQLException;

  /** An OUT parameter of binary type. */
  RAW getRAW(int index) throws SQLException;
}
