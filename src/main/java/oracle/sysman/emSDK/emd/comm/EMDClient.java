package oracle.sysman.emSDK.emd.comm;

import oracle.sysman.eml.app.LocalEMDHandshakeHost;

/**
 * Client of an agent. Keeps the process-wide settings for the local agent.
 */
public class EMDClient
{
  private static String s_emdUrl;
  private static String s_oracleHome;
  private static String s_version;
  private static LocalEMDHandshakeHost s_handshakeHost;

  /**
   * Sets the URL, installation and protocol version of the local agent.
   */
  public static void setEmdConnParams(String emdUrl, String oracleHome, String version)
  {
    s_emdUrl = emdUrl;
    s_oracleHome = oracleHome;
    s_version = version;
  }

  /**
   * Sets the installation the local agent shakes hands with.
   */
  public static void setHandshakeHost(LocalEMDHandshakeHost host)
  {
    s_handshakeHost = host;
  }
}
