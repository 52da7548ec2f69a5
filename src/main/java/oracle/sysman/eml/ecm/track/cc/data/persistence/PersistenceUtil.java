package oracle.sysman.eml.ecm.track.cc.data.persistence;

import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

/**
 * Repository connections of the configuration persistence code.
 */
public class PersistenceUtil
{
  /**
   * A connection to the repository at host:port:sid as the user and password of the system
   * properties ecm.repository.user and ecm.repository.password.
   */
  public static OracleConnection getTestingConnection(String hostPortSid)
    throws ClassNotFoundException, SQLException
  {
    Class.forName("oracle.jdbc.OracleDriver");
    OracleConnection conn = (OracleConnection) DriverManager.getConnection(
      "jdbc:oracle:thin:@" + hostPortSid, System.getProperty("ecm.repository.user"),
      System.getProperty("ecm.repository.password"));
    conn.setAutoCommit(false);
    return conn;
  }
}
