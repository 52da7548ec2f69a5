/*
 * Stand-in for the original JDBC driver's prepared statement type: the stub driver's prepared
 * statements implement it over a PostgreSQL statement.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.RAW;

public interface OraclePreparedStatement extends PreparedStatement
{
  /** The statement's batch value. Statements run when executed, as batch value 1 does. */
  int getExecuteBatch() throws SQLException;

  void setExecuteBatch(int batchValue) throws SQLException;

  /** Sends the rows waiting in the batch: there are none, statements run when executed. */
  int sendBatch() throws SQLException;

  /** The JDBC type a column is fetched as; the server's own types serve as they are. */
  void defineColumnType(int column, int type) throws SQLException;

  /** Binds a binary value. */
  void setRAW(int index, RAW value) throws SQLException;
}
