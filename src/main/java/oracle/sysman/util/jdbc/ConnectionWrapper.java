/*
 * Hands callers a repository connection whose close gives the physical connection back to the pool
 * or factory that made it, instead of ending it. Almost all of the JDBC calls pass through pc(),
 * which refuses work once close has run, and go on to the same physical connection. All wrappers
 * share two static registries: session parameters, which applySessionParameters sets on a new
 * physical connection, and tracing metrics kept per physical connection. setE2EMetrics merges
 * those metrics and publishes them as the session's application name.
 */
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

  /**
   * Kept after close, so isClosed, setClientInfo and _getPC can still reach the physical
   * connection.
   */
  private OracleConnection m_conn;
  private ConnectionListenerManager m_manager;
  /**
   * Set once by close and never cleared, so a wrapper cannot be reopened.
   */
  private boolean m_closed = false;

  /**
   * Takes the connection as it is: nothing is set on it here. Session parameters and metrics are
   * applied through the static methods below.
   */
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
    // Appended, not replaced: a name registered twice keeps both entries, and both are set in
    // registration order, so the later value is set last. Connections opened earlier are not
    // touched.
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
      // Copied under the same class lock that addSessionParameter holds, so a registration made
      // meanwhile cannot disturb the loop below.
      params = s_sessionParameters.toArray();
    }
    for (int i = 0; i < params.length; i++)
    {
      String[] param = (String[]) params[i];
      // Prepared outside the try, so a failure to prepare goes to the caller, while a failure to
      // execute only skips this parameter.
      PreparedStatement stmt = pc.prepareStatement("SELECT set_config(?, ?, false)");
      try
      {
        stmt.setString(1, param[0]);
        stmt.setString(2, param[1]);
        stmt.execute();
      }
      catch (SQLException e)
      {
        // Logged at info level, and the loop goes on with the next parameter.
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
    // Keyed by the physical connection, so the merged values stay recorded for that connection
    // after this wrapper is closed.
    setE2EMetrics(m_conn, metrics);
  }

  /**
   * Merges the metrics of a physical connection and shows them as its application name.
   */
  static void setE2EMetrics(Connection pc, String[] metrics)
  {
    String[] current;
    // WeakHashMap is not synchronized, so each lookup and update locks the map. An entry goes away
    // once its physical connection is garbage collected.
    synchronized (s_metrics)
    {
      current = (String[]) s_metrics.get(pc);
      if (current == null)
      {
        // A connection seen for the first time starts with four empty slots, and the loop reads
        // four entries, so metrics must hold at least four.
        current = new String[] { "", "", "", "" };
        s_metrics.put(pc, current);
      }
      // Slot by slot, E2E_METRIC_NOCHANGE keeps the current value and null clears it. For example,
      // {"A", NOCHANGE, null, "B"} on empty slots gives {"A","","","B"}; a later {NOCHANGE, "C",
      // NOCHANGE, NOCHANGE} gives {"A","C","","B"}.
      for (int i = 0; i < current.length; i++)
        if (!E2E_METRIC_NOCHANGE.equals(metrics[i]))
          current[i] = metrics[i] == null ? "" : metrics[i];
    }
    StringBuffer name = new StringBuffer();
    // Joins the non-empty slots with single spaces in slot order, so {"A","C","","B"} becomes "A C
    // B". With every slot empty the name is an empty string.
    for (int i = 0; i < current.length; i++)
      if (current[i].length() > 0)
        name.append(name.length() > 0 ? " " : "").append(current[i]);
    PreparedStatement stmt = null;
    try
    {
      // A failure here is logged as a warning and not thrown, so tracing does not stop the
      // caller's work.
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
    // The delegating calls below, apart from setClientInfo and _getPC, go through this check.
    // After close they fail with SQLException rather than reaching a connection that the manager
    // may already have given to another user.
    if (m_closed)
      throw new SQLException("Connection is closed");
    return m_conn;
  }

  /**
   * Gives the physical connection back to its manager; a second close does nothing.
   */
  public void close() throws SQLException
  {
    // A second close returns here, so the manager is asked to take the connection back only once.
    if (m_closed)
      return;
    // Marked before the release, so if releaseConnection throws, the wrapper still counts as
    // closed and a retry does nothing.
    m_closed = true;
    // ConnectionCache puts the connection on its free list or closes it if the pool is full;
    // ConnectionFactory closes it.
    m_manager.releaseConnection(m_conn);
  }

  public boolean isClosed() throws SQLException
  {
    // True after close, or when the physical connection itself has ended, for example after abort,
    // even if close was never called.
    return m_closed || m_conn.isClosed();
  }

  public void commit() throws SQLException
  {
    pc().commit();
  }

  public OracleConnection _getPC()
  {
    // Reaches m_conn directly, without the closed check, because this method declares no
    // SQLException.
    return m_conn._getPC();
  }

  public void setDefaultRowPrefetch(int rows) throws SQLException
  {
    pc().setDefaultRowPrefetch(rows);
  }

  public void abort(Executor executor) throws SQLException
  {
    // Ends the physical connection but not the wrapper. A later close still hands the ended
    // connection to the manager, and ConnectionCache drops a closed connection without pooling it.
    pc().abort(executor);
  }

  public void beginRequest() throws SQLException
  {
    pc().beginRequest();
  }

  public void clearWarnings() throws SQLException
  {
    pc().clearWarnings();
  }

  public Array createArrayOf(String typeName, Object[] elements) throws SQLException
  {
    return pc().createArrayOf(typeName, elements);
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

  public Statement createStatement(int type, int concurrency) throws SQLException
  {
    return pc().createStatement(type, concurrency);
  }

  public Statement createStatement(int type, int concurrency, int holdability) throws SQLException
  {
    return pc().createStatement(type, concurrency, holdability);
  }

  public Struct createStruct(String typeName, Object[] attributes) throws SQLException
  {
    return pc().createStruct(typeName, attributes);
  }

  public void endRequest() throws SQLException
  {
    pc().endRequest();
  }

  /**
   * Connections from ConnectionCache start with auto-commit off.
   */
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

  public String getClientInfo(String name) throws SQLException
  {
    return pc().getClientInfo(name);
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

  public boolean isValid(int timeout) throws SQLException
  {
    return pc().isValid(timeout);
  }

  public boolean isWrapperFor(Class iface) throws SQLException
  {
    // Answers for the physical connection, not for this wrapper.
    return pc().isWrapperFor(iface);
  }

  public String nativeSQL(String sql) throws SQLException
  {
    return pc().nativeSQL(sql);
  }

  public CallableStatement prepareCall(String sql) throws SQLException
  {
    return pc().prepareCall(sql);
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException
  {
    return pc().prepareCall(sql, type, concurrency);
  }

  public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability)
    throws SQLException
  {
    return pc().prepareCall(sql, type, concurrency, holdability);
  }

  public PreparedStatement prepareStatement(String sql) throws SQLException
  {
    return pc().prepareStatement(sql);
  }

  public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
  {
    return pc().prepareStatement(sql, columnNames);
  }

  public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
  {
    return pc().prepareStatement(sql, columnIndexes);
  }

  public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
  {
    return pc().prepareStatement(sql, autoGeneratedKeys);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency)
    throws SQLException
  {
    return pc().prepareStatement(sql, type, concurrency);
  }

  public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability)
    throws SQLException
  {
    return pc().prepareStatement(sql, type, concurrency, holdability);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException
  {
    pc().releaseSavepoint(savepoint);
  }

  public void rollback() throws SQLException
  {
    pc().rollback();
  }

  public void rollback(Savepoint savepoint) throws SQLException
  {
    pc().rollback(savepoint);
  }

  public void setAutoCommit(boolean autoCommit) throws SQLException
  {
    // The setting stays on the physical connection, because ConnectionCache.releaseConnection does
    // not reset it, so a pooled connection keeps it for its next user. The same holds for catalog,
    // holdability, read-only, schema and isolation set below.
    pc().setAutoCommit(autoCommit);
  }

  public void setCatalog(String catalog) throws SQLException
  {
    pc().setCatalog(catalog);
  }

  public void setClientInfo(Properties properties) throws java.sql.SQLClientInfoException
  {
    // Calls m_conn without pc(), because pc() throws a plain SQLException, which this method's
    // SQLClientInfoException clause cannot carry.
    m_conn.setClientInfo(properties);
  }

  public void setClientInfo(String name, String value) throws java.sql.SQLClientInfoException
  {
    m_conn.setClientInfo(name, value);
  }

  public void setHoldability(int holdability) throws SQLException
  {
    pc().setHoldability(holdability);
  }

  public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
  {
    pc().setNetworkTimeout(executor, milliseconds);
  }

  public void setReadOnly(boolean readOnly) throws SQLException
  {
    pc().setReadOnly(readOnly);
  }

  public Savepoint setSavepoint() throws SQLException
  {
    return pc().setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException
  {
    return pc().setSavepoint(name);
  }

  public void setSchema(String schema) throws SQLException
  {
    pc().setSchema(schema);
  }

  public void setShardingKey(ShardingKey key) throws SQLException
  {
    pc().setShardingKey(key);
  }

  public void setShardingKey(ShardingKey key, ShardingKey superKey) throws SQLException
  {
    pc().setShardingKey(key, superKey);
  }

  public boolean setShardingKeyIfValid(ShardingKey key, int timeout) throws SQLException
  {
    return pc().setShardingKeyIfValid(key, timeout);
  }

  public boolean setShardingKeyIfValid(ShardingKey key, ShardingKey superKey, int timeout)
    throws SQLException
  {
    return pc().setShardingKeyIfValid(key, superKey, timeout);
  }

  public void setTransactionIsolation(int level) throws SQLException
  {
    pc().setTransactionIsolation(level);
  }

  public void setTypeMap(Map map) throws SQLException
  {
    pc().setTypeMap(map);
  }

  public Object unwrap(Class iface) throws SQLException
  {
    // The result comes from the physical connection, so it is never this wrapper, and closing it
    // does not pass through this close.
    return pc().unwrap(iface);
  }
}
