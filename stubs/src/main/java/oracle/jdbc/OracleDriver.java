/*
 * Stand-in for the original JDBC driver. It accepts jdbc:oracle:thin:@ URLs (a connect
 * descriptor, host:port:sid or //host:port/sid) and opens the PostgreSQL database of that host,
 * port and SID with the same user and password. What it returns implements the oracle.jdbc
 * types over the PostgreSQL driver's objects (see StubHandler).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleDriver implements Driver
{
  private static final String PREFIX = "jdbc:oracle:thin:@";

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
      Class.forName("org.postgresql.Driver");
    }
    catch (Exception e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url)
  {
    // Only jdbc:oracle:thin:@ URLs are accepted here; the real driver also takes OCI URLs.
    return url != null && url.startsWith(PREFIX);
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    Properties pgInfo = new Properties();
    pgInfo.putAll(info);
    // Unlike the real driver, this connects to PostgreSQL: untyped string parameters let the
    // server infer their types, and automatic savepoints keep a transaction usable after a failed
    // statement.
    pgInfo.setProperty("stringtype", "unspecified");
    pgInfo.setProperty("autosave", "always");
    try
    {
      return (Connection) StubHandler.wrap(
        DriverManager.getConnection(toPostgresUrl(url.substring(PREFIX.length())), pgInfo),
        OracleConnection.class, null);
    }
    catch (SQLException e)
    {
      throw StubHandler.translate(e);
    }
  }

  /** jdbc:postgresql://host:port/sid for a descriptor, host:port:sid or //host:port/sid. */
  static String toPostgresUrl(String descriptor) throws SQLException
  {
    String host, port, sid;
    if (descriptor.indexOf('(') >= 0)
    {
      host = item(descriptor, "HOST");
      port = item(descriptor, "PORT");
      sid = item(descriptor, "SID");
      if (sid == null)
        sid = item(descriptor, "SERVICE_NAME");
    }
    else
    {
      String[] parts = descriptor.replaceFirst("^//", "").split("[:/]");
      if (parts.length != 3)
        throw new SQLException("Invalid connect descriptor: " + descriptor);
      host = parts[0];
      port = parts[1];
      sid = parts[2];
    }
    if (host == null || port == null || sid == null)
      throw new SQLException("Invalid connect descriptor: " + descriptor);
    return "jdbc:postgresql://" + host + ":" + port + "/" + sid;
  }

  private static String item(String descriptor, String name)
  {
    Matcher m = Pattern.compile("\\(\\s*" + name + "\\s*=\\s*([^)\\s]+)\\s*\\)",
                                Pattern.CASE_INSENSITIVE).matcher(descriptor);
    return m.find() ? m.group(1) : null;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    // Fixed here; the real driver reports its own release.
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
