package oracle.sysman.util.jdbc;

import oracle.jdbc.OracleConnection;

/**
 * Prepares each physical connection that a pool or factory opens.
 */
public interface ConnectionListener
{
  void connectionOpened(OracleConnection pc) throws java.sql.SQLException;
}
