package oracle.sysman.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import oracle.jdbc.OracleConnection;

import org.apache.log4j.Category;

/**
 * A pool of physical repository connections, auto-commit off. The cache scheme says what
 * happens when all maxLimit connections are in use: DYNAMIC_SCHEME opens one more and closes it
 * when it comes back, FIXED_WAIT_SCHEME waits for a release, FIXED_RETURN_NULL_SCHEME returns
 * null. Idle connections beyond the minimum are closed after the inactivity timeout.
 */
public class ConnectionCache implements ConnectionListenerManager
{
  public static final int DYNAMIC_SCHEME = 1;
  public static final int FIXED_WAIT_SCHEME = 2;
  public static final int FIXED_RETURN_NULL_SCHEME = 3;

  private static Category s_log = Category.getInstance(ConnectionCache.class.getName());

  static
  {
    // the repository driver registers itself when it is loaded
    try
    {
      Class.forName("oracle.jdbc.OracleDriver");
    }
    catch (ClassNotFoundException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  private String m_url;
  private Properties m_info = new Properties();
  private int m_maxLimit;
  private int m_minLimit = 0;
  private int m_scheme = DYNAMIC_SCHEME;
  private String m_name = "ConnectionCache";
  private ConnectionListener m_listener;
  private LinkedList m_free = new LinkedList();
  private Set m_active = new HashSet();
  private Map m_releaseTimes = new HashMap();
  private int m_inactivityTimeout = 0;
  private Timer m_timer;

  /**
   * @param url a JDBC URL, or a repository connect descriptor
   * @param flag not used (no caller sets it)
   */
  public ConnectionCache(String url, String user, String password, Properties info, int maxLimit,
                         boolean flag, ConnectionListener cl) throws SQLException
  {
    m_url = toUrl(url);
    if (info != null)
      m_info.putAll(info);
    m_info.setProperty("user", user);
    m_info.setProperty("password", password);
    m_maxLimit = maxLimit;
    m_listener = cl;
  }

  /** The JDBC URL of a connect descriptor ("(DESCRIPTION=...)" or host:port:sid). */
  static String toUrl(String descriptor)
  {
    return descriptor.startsWith("jdbc:") ? descriptor : "jdbc:oracle:thin:@" + descriptor;
  }

  public void setName(String name)
  {
    m_name = name;
  }

  public void setCacheScheme(int scheme)
  {
    m_scheme = scheme;
  }

  public void setMinLimit(int minLimit)
  {
    m_minLimit = minLimit;
  }

  /** The number of prepared statements each new connection keeps. */
  public void setStmtCache(int size)
  {
    m_info.setProperty("preparedStatementCacheQueries", Integer.toString(size));
  }

  /** How often, in seconds, idle connections are looked for. */
  public synchronized void setThreadWakeUpInterval(int seconds)
  {
    if (m_timer != null)
      m_timer.cancel();
    m_timer = new Timer(m_name + " cleaner", true);
    m_timer.schedule(new TimerTask()
    {
      public void run()
      {
        closeIdleConnections();
      }
    }, seconds * 1000L, seconds * 1000L);
  }

  /** How long, in seconds, a connection may stay idle. */
  public void setCacheInactivityTimeout(int seconds)
  {
    m_inactivityTimeout = seconds;
  }

  /**
   * A physical connection for the caller's use, or null when a FIXED_RETURN_NULL_SCHEME pool is
   * full. A FIXED_WAIT_SCHEME pool waits for a release.
   */
  public synchronized Connection getUnwrappedConnection() throws SQLException
  {
    while (m_free.isEmpty() && m_active.size() >= m_maxLimit && m_scheme != DYNAMIC_SCHEME)
    {
      if (m_scheme == FIXED_RETURN_NULL_SCHEME)
        return null;
      try
      {
        wait();
      }
      catch (InterruptedException e)
      {
        throw new SQLException("Interrupted while waiting for a connection");
      }
    }
    OracleConnection pc;
    if (!m_free.isEmpty())
      pc = (OracleConnection) m_free.removeFirst();
    else
    {
      pc = (OracleConnection) DriverManager.getConnection(m_url, m_info);
      pc.setAutoCommit(false);
      m_listener.connectionOpened(pc);
      pc.commit();
    }
    m_active.add(pc);
    return pc;
  }

  /**
   * Takes back a connection that was handed out; a connection beyond the maximum is closed.
   */
  public synchronized void releaseConnection(OracleConnection pc) throws SQLException
  {
    if (!m_active.remove(pc))
      return;
    notifyAll();
    if (pc.isClosed())
      return;
    if (m_active.size() + m_free.size() >= m_maxLimit)
    {
      pc.close();
      return;
    }
    m_free.addFirst(pc);
    m_releaseTimes.put(pc, new Long(System.currentTimeMillis()));
  }

  /** Closes the connections idle for longer than the inactivity timeout, keeping the minimum. */
  synchronized void closeIdleConnections()
  {
    long oldest = System.currentTimeMillis() - m_inactivityTimeout * 1000L;
    Iterator it = new ArrayList(m_free).iterator();
    while (it.hasNext() && m_active.size() + m_free.size() > m_minLimit)
    {
      Connection pc = (Connection) it.next();
      if (((Long) m_releaseTimes.get(pc)).longValue() <= oldest)
      {
        m_free.remove(pc);
        m_releaseTimes.remove(pc);
        JDBCUtil.close(pc);
      }
    }
  }

  /** Logs the pool's counts. */
  public synchronized void _printConnectionStat()
  {
    if (s_log.isDebugEnabled())
      s_log.debug(m_name + ": active " + m_active.size() + ", free " + m_free.size()
                  + ", max " + m_maxLimit);
  }

  /**
   * Logs the connections handed out and never given back, then closes the idle ones and stops
   * the cleaner: the pool is done with.
   */
  public synchronized void checkLeakedConnections()
  {
    if (!m_active.isEmpty())
      s_log.warn(m_name + ": " + m_active.size() + " connections were not given back");
    Iterator it = m_free.iterator();
    while (it.hasNext())
      JDBCUtil.close((Connection) it.next());
    m_free.clear();
    m_releaseTimes.clear();
    if (m_timer != null)
      m_timer.cancel();
  }
}
