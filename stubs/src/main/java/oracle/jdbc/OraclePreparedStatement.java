/*
 * Stand-in for the original JDBC driver's prepared statement type: the stub driver's prepared
 * statements implement it over a PostgreSQL statement.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;

public interface OraclePreparedStatement extends PreparedStatement
{
}
