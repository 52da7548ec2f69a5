package oracle.sysman.util.jdbc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

/**
 * Opens unpooled connections to a repository connect descriptor. Closing one closes it.
 */
public class ConnectionFactory implements ConnectionListenerManager
{
  private ConnectionListener m_listener;

  public ConnectionFactory(ConnectionListener listener)
  {
    m_listener = listener;
  }

  public Connection createConnection(String connectDescriptor, String user, String pwd,
                                     String role) throws SQLException
  {
    return createConnection(connectDescriptor, user, pwd, role, false);
  }

  /**
   * A new connection as the given user. The repository database has no administrative logon
   * roles (SYSDBA, SYSOPER), so the role is not used. Unless disableFGAContext is set, the user's
   * EM context is set on the connection.
   */
  public Connection createConnection(String connectDescriptor, String user, String pwd,
                                     String role, boolean disableFGAContext)
    throws SQLException
  {
    Properties info = new Properties();
    info.setProperty("user", user);
    info.setProperty("password", pwd);
    OracleConnection pc = (OracleConnection) DriverManager.getConnection(
      ConnectionCache.toUrl(connectDescriptor), info);
    try
    {
      m_listener.connectionOpened(pc);
      if (!disableFGAContext)
      {
        CallableStatement cstmt = pc.prepareCall("begin setEMUserContext(?, ?); end;");
        cstmt.setString(1, user);
        cstmt.setInt(2, 1);
        cstmt.execute();
        cstmt.close();
      }
    }
    catch (SQLException e)
    {
      pc.close();
      throw e;
    }
    return new ConnectionWrapper(pc, this);
  }

  public void releaseConnection(OracleConnection pc) throws SQLException
  {
    pc.close();
  }
}
