package oracle.sysman.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Opens unpooled repository connections.
 */
public class ConnectionHelper
{
  /**
   * A new connection to the JDBC URL as the given user.
   */
  public static Connection getConnection(String url, String user, String password)
    throws SQLException
  {
    return DriverManager.getConnection(url, user, password);
  }
}
