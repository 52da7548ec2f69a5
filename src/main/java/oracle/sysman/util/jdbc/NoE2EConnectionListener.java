package oracle.sysman.util.jdbc;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * Applies the session parameters only; the user of the connection sets its own tracing metrics.
 */
public class NoE2EConnectionListener implements ConnectionListener
{
  public void connectionOpened(OracleConnection pc) throws SQLException
  {
    ConnectionWrapper.applySessionParameters(pc);
  }
}
