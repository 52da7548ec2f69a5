/*
 * Static helpers that close a result set, statement or connection, or roll one back, without
 * throwing: each skips a null argument and logs a failing SQLException as a warning instead of
 * passing it on. The overloads that take several objects call the single ones in the order result
 * set, statement, connection, so each object closes before the one it came from, and a failure on
 * one does not stop the next.
 */
package oracle.sysman.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

/**
 * Closes JDBC objects quietly: each method accepts nulls and logs what fails.
 */
public final class JDBCUtil
{
  private static Category s_log = Category.getInstance(JDBCUtil.class.getName());

  /**
   * Private because the class is used only through its static methods.
   */
  private JDBCUtil()
  {
  }

  public static void close(ResultSet rs)
  {
    try
    {
      if (rs != null)
        rs.close();
    }
    catch (SQLException e)
    {
      s_log.warn("Could not close result set", e);
    }
  }

  public static void close(Statement stmt)
  {
    try
    {
      if (stmt != null)
        stmt.close();
    }
    catch (SQLException e)
    {
      s_log.warn("Could not close statement", e);
    }
  }

  public static void close(Connection conn)
  {
    try
    {
      if (conn != null)
        conn.close();
    }
    catch (SQLException e)
    {
      s_log.warn("Could not close connection", e);
    }
  }

  public static void close(Statement stmt, ResultSet rs)
  {
    close(rs);
    close(stmt);
  }

  public static void close(Connection conn, Statement stmt)
  {
    close(stmt);
    close(conn);
  }

  public static void close(Connection conn, Statement stmt, ResultSet rs)
  {
    close(rs);
    close(stmt);
    close(conn);
  }

  /**
   * Rolls back the connection's open transaction.
   */
  public static void forceTransactionRollback(Connection conn)
  {
    try
    {
      if (conn != null)
        conn.rollback();
    }
    catch (SQLException e)
    {
      s_log.warn("Could not roll back", e);
    }
  }
}
