package oracle.sysman.eml.app;

/**
 * The local agent's installation, for the handshake with that agent in single node mode.
 */
public class LocalEMDHandshakeHost
{
  private String m_oracleHome;
  private String m_version;

  public LocalEMDHandshakeHost(String oracleHome, String version)
  {
    m_oracleHome = oracleHome;
    m_version = version;
  }
}
