/*
 * Stand-in for the original JDBC driver's connection type: the stub driver's connections
 * implement it over a PostgreSQL connection.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
