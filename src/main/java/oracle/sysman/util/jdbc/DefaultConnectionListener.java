package oracle.sysman.util.jdbc;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * Applies the session parameters to each new physical connection and tags it with the
 * tracing module "OEM.<name>" and the OMS name.
 */
public class DefaultConnectionListener implements ConnectionListener
{
  private String m_name;
  private String m_omsName;

  public DefaultConnectionListener()
  {
    this("DefaultPool", null);
  }

  public DefaultConnectionListener(String name, String omsName)
  {
    m_name = name;
    m_omsName = omsName;
  }

  public void connectionOpened(OracleConnection pc) throws SQLException
  {
    ConnectionWrapper.applySessionParameters(pc);
    ConnectionWrapper.setE2EMetrics(pc, new String[] { "OEM." + m_name, "", m_omsName, "" });
  }
}
