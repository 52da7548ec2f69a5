/*
 * Stand-in for the original JDBC driver's callable statement type: the stub driver's callable
 * statements implement it, running anonymous blocks as PostgreSQL CALLs.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.ARRAY;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement
{
  /** The rows of an OUT parameter registered as OracleTypes.CURSOR. */
  ResultSet getCursor(int index) throws SQLException;

  /** An OUT parameter of binary type. */
  RAW getRAW(int index) throws SQLException;

  /** An OUT parameter of an object type. */
  STRUCT getSTRUCT(int index) throws SQLException;

  /** Binds a collection. */
  void setARRAY(int index, ARRAY array) throws SQLException;
}
