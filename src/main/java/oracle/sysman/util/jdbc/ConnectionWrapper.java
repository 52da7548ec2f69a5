package oracle.sysman.util.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.ShardingKey;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import oracle.jdbc.OracleConnection;

import org.apache.log4j.Category;

/**
 * A repository connection handed out by a ConnectionListenerManager (a pool or a factory).
 * Closing it gives the physical connection back to its manager; every other call goes to the
 * physical connection, so statements are the driver's own.
 */
public class ConnectionWrapper implements EMConnection
{
  private static Category s_log = Category.getInstance(ConnectionWrapper.class.getName());
  /** Session parameters {name, value}, applied to each new physical connection. */
  private static ArrayList s_sessionParameters = new ArrayList();
  /** Tracing metrics by physical connection. */
  private static Map s_metrics = new WeakHashMap();

  private OracleConnection m_conn;
  private ConnectionListenerManager m_manager;
  private boolean m_closed = false;

  public ConnectionWrapper(OracleConnection realConn, ConnectionListenerManager mgr)
    throws SQLException
  {
    m_conn = realConn;
    m_manager = mgr;
  }

  /**
   * Registers a session parameter for the connections opened from now on.
   */
  public static synchronized void addSessionParameter(String name, String value)
  {
    s_sessionParameters.add(new String[] { name, value });
  }

  /**
   * Sets the registered session parameters on a new physical connection. A parameter that the
   * repository database does not know is logged and left out.
   */
  static void applySessionParameters(Connection pc) throws SQLException
  {
    Object[] params;
    synchronized (ConnectionWrapper.class)
    {
      params = s_sessionParameters.toArray();
    }
    for (int i = 0; i < params.length; i++)
    {
      String[] param = (String[]) params[i];
      PreparedStatement stmt = pc.prepareStatement("SELECT set_config(?, ?, false)");
      try
      {
        stmt.setString(1, param[0]);
        stmt.setString(2, param[1]);
        stmt.execute();
      }
      catch (SQLException e)
      {
        s_log.info("Session parameter " + param[0] + " not applied: " + e.getMessage());
      }
      finally
      {
        JDBCUtil.close(stmt);
      }
    }
  }

  public void setE2EMetrics(String[] metrics)
  {
    setE2EMetrics(m_conn, metrics);
  }

  /**
   * Merges the metrics of a physical connection and shows them as its application name.
   */
  static void setE2EMetrics(Connection pc, String[] metrics)
  {
    String[] current;
    synchronized (s_metrics)
    {
      current = (String[]) s_metrics.get(pc);
      if (current == null)
      {
        current = new String[] { "", "", "", "" };
        s_metrics.put(pc, current);
      }
      for (int i = 0; i < current.length; i++)
        if (!E2E_METRIC_NOCHANGE.equals(metrics[i]))
          current[i] = metrics[i] == null ? "" : metrics[i];
    }
    StringBuffer name = new StringBuffer();
    for (int i = 0; i < current.length; i++)
      if (current[i].length() > 0)
        name.append(name.length() > 0 ? " " : "").append(current[i]);
    PreparedStatement stmt = null;
    try
    {
      stmt = pc.prepareStatement("SELECT set_config('application_name', ?, false)");
      stmt.setString(1, name.toString());
      stmt.execute();
    }
    catch (SQLException e)
    {
      s_log.warn("Could not set tracing metrics: " + e.getMessage());
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  /** The physical connection, unless this connection was given back. */
  private OracleConnection pc() throws SQLException
  {
    if (m_closed)
      throw new SQLException("Connection is closed");
    return m_conn;
  }

  /**
   * Gives the physical connection back to its manager; a second close does nothing.
   */
  public void close() throws SQLException
  {
    if (m_closed)
      return;
    m_closed = true;
    m_manager.releaseConnection(m_conn);
  }

  public boolean isClosed() throws SQLException
  {
    return m_closed || m_conn.isClosed();
  }

  public void commit() throws SQLException
  {
    pc().commit();
  }

  public OracleConnection _getPC()
  {
    return m_conn._getPC();
  }

  public void setDefaultRowPrefetch(int rows) throws SQLException
  {
    pc().setDefaultRowPrefetch(rows);
  }

  public void abort(Executor a0) throws SQLException
  {
    pc().abort(a0);
  }

  public void beginRequest() throws SQLException
  {
    pc().beginRequest();
  }

  public void clearWarnings() throws SQLException
  {
    pc().clearWarnings();
  }

  public Array createArrayOf(String a0, Object[] a1) throws SQLException
  {
    return pc().createArrayOf(a0, a1);
  }

  public Blob createBlob() throws SQLException
  {
    return pc().createBlob();
  }

  public Clob createClob() throws SQLException
  {
    return pc().createClob();
  }

  public NClob createNClob() throws SQLException
  {
    return pc().createNClob();
  }

  public SQLXML createSQLXML() throws SQLException
  {
    return pc().createSQLXML();
  }

  public Statement createStatement() throws SQLException
  {
    return pc().createStatement();
  }

  public Statement createStatement(int a0, int a1) throws SQLException
  {
    return pc().createStatement(a0, a1);
  }

  public Statement createStatement(int a0, int a1, int a2) throws SQLException
  {
    return pc().createStatement(a0, a1, a2);
  }

  public Struct createStruct(String a0, Object[] a1) throws SQLException
  {
    return pc().createStruct(a0, a1);
  }

  public void endRequest() throws SQLException
  {
    pc().endRequest();
  }

  public boolean getAutoCommit() throws SQLException
  {
    return pc().getAutoCommit();
  }

  public String getCatalog() throws SQLException
  {
    return pc().getCatalog();
  }

  public Properties getClientInfo() throws SQLException
  {
    return pc().getClientInfo();
  }

  public String getClientInfo(String a0) throws SQLException
  {
    return pc().getClientInfo(a0);
  }

  public int getHoldability() throws SQLException
  {
    return pc().getHoldability();
  }

  public DatabaseMetaData getMetaData() throws SQLException
  {
    return pc().getMetaData();
  }

  public int getNetworkTimeout() throws SQLException
  {
    return pc().getNetworkTimeout();
  }

  public String getSchema() throws SQLException
  {
    return pc().getSchema();
  }

  public int getTransactionIsolation() throws SQLException
  {
    return pc().getTransactionIsolation();
  }

  public Map getTypeMap() throws SQLException
  {
    return pc().getTypeMap();
  }

  public SQLWarning getWarnings() throws SQLException
  {
    return pc().getWarnings();
  }

  public boolean isReadOnly() throws SQLException
  {
    return pc().isReadOnly();
  }

  public boolean isValid(int a0) throws SQLException
  {
    return pc().isValid(a0);
  }

  public boolean isWrapperFor(Class a0) throws SQLException
  {
    return pc().isWrapperFor(a0);
  }

  public String nativeSQL(String a0) throws SQLException
  {
    return pc().nativeSQL(a0);
  }

  public CallableStatement prepareCall(String a0) throws SQLException
  {
    return pc().prepareCall(a0);
  }

  public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException
  {
    return pc().prepareCall(a0, a1, a2);
  }

  public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException
  {
    return pc().prepareCall(a0, a1, a2, a3);
  }

  public PreparedStatement prepareStatement(String a0) throws SQLException
  {
    return pc().prepareStatement(a0);
  }

  public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException
  {
    return pc().prepareStatement(a0, a1);
  }

  public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException
  {
    return pc().prepareStatement(a0, a1);
  }

  public PreparedStatement prepareStatement(String a0, int a1) throws SQLException
  {
    return pc().prepareStatement(a0, a1);
  }

  public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException
  {
    return pc().prepareStatement(a0, a1, a2);
  }

  public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException
  {
    return pc().prepareStatement(a0, a1, a2, a3);
  }

  public void releaseSavepoint(Savepoint a0) throws SQLException
  {
    pc().releaseSavepoint(a0);
  }

  public void rollback() throws SQLException
  {
    pc().rollback();
  }

  public void rollback(Savepoint a0) throws SQLException
  {
    pc().rollback(a0);
  }

  public void setAutoCommit(boolean a0) throws SQLException
  {
    pc().setAutoCommit(a0);
  }

  public void setCatalog(String a0) throws SQLException
  {
    pc().setCatalog(a0);
  }

  public void setClientInfo(Properties a0) throws java.sql.SQLClientInfoException
  {
    m_conn.setClientInfo(a0);
  }

  public void setClientInfo(String a0, String a1) throws java.sql.SQLClientInfoException
  {
    m_conn.setClientInfo(a0, a1);
  }

  public void setHoldability(int a0) throws SQLException
  {
    pc().setHoldability(a0);
  }

  public void setNetworkTimeout(Executor a0, int a1) throws SQLException
  {
    pc().setNetworkTimeout(a0, a1);
  }

  public void setReadOnly(boolean a0) throws SQLException
  {
    pc().setReadOnly(a0);
  }

  public Savepoint setSavepoint() throws SQLException
  {
    return pc().setSavepoint();
  }

  public Savepoint setSavepoint(String a0) throws SQLException
  {
    return pc().setSavepoint(a0);
  }

  public void setSchema(String a0) throws SQLException
  {
    pc().setSchema(a0);
  }

  public void setShardingKey(ShardingKey a0) throws SQLException
  {
    pc().setShardingKey(a0);
  }

  public void setShardingKey(ShardingKey a0, ShardingKey a1) throws SQLException
  {
    pc().setShardingKey(a0, a1);
  }

  public boolean setShardingKeyIfValid(ShardingKey a0, int a1) throws SQLException
  {
    return pc().setShardingKeyIfValid(a0, a1);
  }

  public boolean setShardingKeyIfValid(ShardingKey a0, ShardingKey a1, int a2) throws SQLException
  {
    return pc().setShardingKeyIfValid(a0, a1, a2);
  }

  public void setTransactionIsolation(int a0) throws SQLException
  {
    pc().setTransactionIsolation(a0);
  }

  public void setTypeMap(Map a0) throws SQLException
  {
    pc().setTypeMap(a0);
  }

  public Object unwrap(Class a0) throws SQLException
  {
    return pc().unwrap(a0);
  }
}
