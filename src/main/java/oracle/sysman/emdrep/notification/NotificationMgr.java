package oracle.sysman.emdrep.notification;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.RAW;
import oracle.sql.STRUCT;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emdrep.failover.OMSHeartbeatRecorder;
import oracle.sysman.eml.app.Console;
import oracle.sysman.util.healthMonitor.HealthMonitor;
import oracle.sysman.util.healthMonitor.TaskCallback;
import oracle.sysman.util.healthMonitor.TaskRegistration;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.threadPoolManager.NoAvailabilityException;
import oracle.sysman.util.threadPoolManager.ThreadPoolManager;
import oracle.sysman.util.threadPoolManager.Worker;
import oracle.sysman.util.threadPoolManager.WorkerBusyException;

import org.apache.log4j.Category;

public class NotificationMgr extends Thread
                             implements TaskCallback, Service
{
  private ServletContext m_ctxt = null;

  private ConnectionService m_connSrc = null;
  private Connection m_conn = null;
  private ArrayDescriptor m_qnames_desc = null;

  static final Category s_log = Category.getInstance("em.notification");

  private long m_omsID = 0;
  
  private String m_omsName = "";

  private static TaskRegistration m_taskRegistry = null;
  private int m_health_mgr_timeout;

  private HashMap m_dts = new HashMap();  // contains registered Delivery objects
  private ThreadPoolManager m_threadPool = null;

  /**
   * Listen list passed to QUEUE_READY. Every edit builds a new array and swaps the reference while
   * holding m_qnames_lock.
   */
  private String []m_qnames_for_dq = null;
  private final Object m_qnames_lock = new Object();
  private String m_admin_qname = null;
  // this is a list of queues for which a Delivery object exists,
  // but which are not listened to because the 'maximum count'
  // of a certain operation in the last minute has been reached.
  private ArrayList m_disabled_queues = new ArrayList();

  // flags to know the 'maximum count has been reached' status.
  // Also the timestamp of start/end of those per minute counts.
  private boolean m_bNoMoreEmails = false;
  private boolean m_bNoMoreOscmds = false;
  private boolean m_bNoMorePlsql = false;
  private boolean m_bNoMoreTraps = false;
  private int m_nEmails = 0;
  private int m_nOscmds = 0;
  private int m_nPlsql = 0;
  private int m_nTraps = 0;
  private long m_email_limit_start_time = 0;
  private long m_email_limit_end_time = 0;
  private long m_oscmd_limit_start_time = 0;
  private long m_oscmd_limit_end_time = 0;
  private long m_plsql_limit_start_time = 0;
  private long m_plsql_limit_end_time = 0;
  private long m_snmp_limit_start_time = 0;
  private long m_snmp_limit_end_time = 0;

  // for recurring error logging
  private int m_last_error_code = 0;
  private int m_error_count = 0;

  private boolean m_bExit = false;

  private final static int SHORT_QTIMEOUT = 1;
  private final static int SHORT_QTIMEOUT_LIMIT = 10;
  private final static int DEFAULT_QTIMEOUT = 30;
  private final static String QTIMEOUT_PROP = "em.notification.queue_timeout";
  private static int m_qtimeout = DEFAULT_QTIMEOUT;

  // Minimum health monitor timeout, in seconds.
  private static final int NOTIFICATION_MGR_MIN_TIMEOUT = 600;

  private final static int DEFAULT_EMAILS_PER_CONN = 20;
  private final static String EMAILS_PER_CONN_PROP = "em.notification.emails_per_connection";
  private static int m_emails_per_conn = DEFAULT_EMAILS_PER_CONN;

  private final static int DEFAULT_EMAILS_PER_MINUTE = 250;
  private final static String EMAILS_PER_MINUTE_PROP = "em.notification.emails_per_minute";
  private static int m_emails_per_minute = DEFAULT_EMAILS_PER_MINUTE;

  private final static int DEFAULT_OSCMDS_PER_MINUTE = 100;
  private final static String OSCMDS_PER_MINUTE_PROP = "em.notification.cmds_per_minute";
  private static int m_oscmds_per_minute = DEFAULT_OSCMDS_PER_MINUTE;

  private final static int DEFAULT_OSCMD_TIMEOUT = 30;
  private final static String OSCMD_TIMEOUT_PROP = "em.notification.os_cmd_timeout";
  private static int m_oscmd_timeout = DEFAULT_OSCMD_TIMEOUT;

  private final static int DEFAULT_PLSQL_PER_MINUTE = 250;
  private final static String PLSQL_PER_MINUTE_PROP = "em.notification.plsql_per_minute";
  private static int m_plsql_per_minute = DEFAULT_PLSQL_PER_MINUTE;

  private final static int DEFAULT_TRAPS_PER_MINUTE = 250;
  private final static String TRAPS_PER_MINUTE_PROP = "em.notification.traps_per_minute";
  private static int m_traps_per_minute = DEFAULT_TRAPS_PER_MINUTE;

  // Number of threads to create for servicing Notifications in the thread pool
  private final static int DEFAULT_MIN_THREADS = 6;
  private final static String MIN_THREADS_PROP = "em.notification.min_delivery_threads";
  private static int m_min_threads = DEFAULT_MIN_THREADS;
  private final static int DEFAULT_MAX_THREADS = 24;
  private final static String MAX_THREADS_PROP = "em.notification.max_delivery_threads";
  private static int m_max_threads = DEFAULT_MAX_THREADS;

  // Maximum length in characters of short format
  private final static int DEFAULT_SHORT_FORMAT_LEN = 155;
  private final static String SHORT_FORMAT_LEN_PROP = "em.notification.short_format_length";
  private static int m_short_format_len = DEFAULT_SHORT_FORMAT_LEN;

  public final static int SHORT_FORMAT_BOTH = 0;
  public final static int SHORT_FORMAT_BODY = 1;
  public final static int SHORT_FORMAT_SUBJECT = 2;

  public final static String SHORT_FORMAT_BOTH_STR = "both";
  public final static String SHORT_FORMAT_BODY_STR = "body";
  public final static String SHORT_FORMAT_SUBJECT_STR = "subject";

  private final static String DEFAULT_SHORT_FORMAT = SHORT_FORMAT_BOTH_STR;
  private final static String SHORT_FORMAT_PROP = "em.notification.short_format";
  private static String m_str_short_format = DEFAULT_SHORT_FORMAT;
  private static int m_short_format = SHORT_FORMAT_BOTH;

  private static final int LISTEN_TIMEOUT = 25254;
  private static final int QUEUE_TIMEOUT = 25228;
  private static final int DUPLICATE_AGENT = 25248;
  private static final int NOT_LOGGED_ON = 17430;
  private static final int ORA_INVALID_PKG_STATE_ERR = 4061;
  private static final int ORA_DISCARDED_PKG_STATE_ERR = 4068;
  private static final String INVALID_PKG_STATE_ERR_MSG =
    "Existing state of packages has been discarded / invalidated. Bouncing OMS";

  private final static String DELIVERY_MODULE_NAME =
                          "EMD_NOTIFICATION.NotificationDelivery Subsystem";
  private final static String PERF_EMAIL_NOTIFICATIONS_DELIVERED = "EMAIL_NOTIFICATIONS";
  private final static String PERF_OSCMD_NOTIFICATIONS_DELIVERED = "OSCMD_NOTIFICATIONS";
  private final static String PERF_PLSQL_NOTIFICATIONS_DELIVERED = "PLSQL_NOTIFICATIONS";
  private final static String PERF_SNMP_NOTIFICATIONS_DELIVERED = "SNMP_NOTIFICATIONS";

  private final static int EMAIL_QUEUE = 1;
  private final static int OSCMD_QUEUE = 2;

  private final static int PLSQL_QUEUE = 3;

  private final static int SNMP_QUEUE = 4;

  /**
   * Queue type is decided only by a case-sensitive name prefix. A name matching none of the four
   * prefixes is never counted or capped.
   */
  private static final boolean isEmailQueue(String qname)
  {
    return qname.startsWith("EMAIL");
  }

  private static final boolean isOscmdQueue(String qname)
  {
    return qname.startsWith("OSCMD");
  }

  private static final boolean isPlsqlQueue(String qname)
  {
    return qname.startsWith("PLSQL");
  }

  private static final boolean isSnmpQueue(String qname)
  {
    return qname.startsWith("SNMP");
  }

  /**
   * Blocks the calling thread until a system connection is obtained, retrying every 5 s. No
   * exception escapes. SQL errors are logged through the repeat counter, and other failures every
   * time.
   */
  private void getConnection()
  {
    while (m_conn == null)
    {
      try
      {
        m_conn = m_connSrc.getSystemConnection();
      }
      catch (SQLException e)
      {
        // error logging will fill log files with lots of similar messages,
        // so print error messages through a counter.
        int errorCode = e.getErrorCode();
        String msg = e.getMessage();

        if ((m_last_error_code == 0) || (m_last_error_code != errorCode))
        {
          s_log.error("Error getting connection: "+msg);
          m_last_error_code = errorCode;
          m_error_count = 1;
        }
        else if (m_last_error_code == errorCode)
        {
          m_error_count++;
          if (m_error_count == 100)
          {
            s_log.error("Error getting connection (repeat): "+msg);
            // reset error count from the next log message
            m_error_count = 0;
          }
        }
      }
      catch (Throwable e)
      {
        String exitMsg = "Unexpected failure in getConnection(), OMS ID = " + m_omsID;
        s_log.error(exitMsg + ": " + e.getMessage());
      }

      if (m_conn == null)
      {
        try
        {
          Thread.sleep(5000);
        }
        catch (InterruptedException e) {}
      }
    }
  }

  /**
   * Close errors are ignored. m_conn is always null afterwards, so getConnection opens a fresh
   * connection.
   */
  private void closeConnection()
  {
    if (m_conn == null)
      return;

    try
    {
      m_conn.close();
    }
    catch (SQLException e) {}
    m_conn = null;
  }

  private void resetConnection()
  {
    closeConnection();
    getConnection();
  }

  /**
   * Health monitor callback for a missed ping. It requests a restart and always returns 0.
   */
  public int pingPastDue()
  {
    String errmsg = "Notification Manager timed out. OMS ID = "+m_omsID;
    HealthMonitor.restart("OMS Notification Manager", errmsg);
    return 0;
  }

  /**
   * Rebuilds the listen list as the administrative queue followed by every registered queue, in
   * map order.
   */
  public void resyncListenList()
  {
    synchronized (m_qnames_lock)
    {
      String []qnames = null;
      int i;

      if (m_dts != null)
      {
        Set s = m_dts.keySet();
        qnames = new String[s.size()+1];

        qnames[0] = m_admin_qname;
        i = 1;
        for(Iterator it = s.iterator(); it.hasNext(); )
          qnames[i++] = (String )it.next();
        m_qnames_for_dq = qnames;
      }
      else
      {
        // we don't have registered Delivery objects, so listen only
        // to the administrative queue
        m_qnames_for_dq = new String[1];
        m_qnames_for_dq[0] = m_admin_qname;
      }
    }
  }

  public void setOMSId(long omsId)
  {
    m_omsID = omsId;
  }

  /**
   * Ignores names with no registered Delivery. If the queue's type has hit its per-minute cap, the
   * name is parked in m_disabled_queues instead of the listen list. Otherwise it is appended at
   * the end. Names already in the list are not checked for.
   */
  public void addQueue(String qname)
  {
    if (!m_dts.containsKey(qname))
      return;

    synchronized (m_qnames_lock)
    {
      // check whether the qname of the given queue type has been disabled
      // because the per-minute delivery count has been reached
      if ((m_bNoMoreEmails && isEmailQueue(qname)) ||
          (m_bNoMoreOscmds && isOscmdQueue(qname)) ||
          (m_bNoMorePlsql && isPlsqlQueue(qname)) ||
          (m_bNoMoreTraps && isSnmpQueue(qname)))
      {
        m_disabled_queues.add(qname);
        return;
      }

      String []qnames_aux = null;
      int size = m_qnames_for_dq.length;

      qnames_aux = new String[size+1];
      for (int i=0; i < size; i++)
        qnames_aux[i] = m_qnames_for_dq[i];
      qnames_aux[size] = qname;

      m_qnames_for_dq = qnames_aux;
    }
  }

  /**
   * Removes qname from the listen list. The list is unchanged if the name is absent. With toHead,
   * the queue at index 1 also moves to the end. Index 0 always keeps the administrative queue.
   * Example: [ADMIN, A, B, C] minus B with toHead gives [ADMIN, C, A]. Minus A gives [ADMIN, B,
   * C].
   */
  public void removeQueue(String qname, boolean toHead)
  {
    synchronized (m_qnames_lock)
    {
      int size = m_qnames_for_dq.length;
      int i, j, idx;

      // find the position of the qname in the array
      for (i=0,idx = -1; i<size; i++)
      {
        if (qname.compareTo(m_qnames_for_dq[i]) == 0)
        {
          idx = i;
          break;
        }
      }

      // it is not in the array
      if (idx == -1)
        return;

      String []qnames_aux = new String[size-1];

      // if toHead == true, remove 'qname' and move the queue at the
      // head of the listened queues (position 1) to the end of the list,
      // preserving the order of the others.
      if (toHead == true)
      {
        // copy the items after the head, skipping 'qname'
        for (i=2,j=1; i < size; i++)
        {
          if (i == idx)
            continue;
          qnames_aux[j++] = m_qnames_for_dq[i];
        }
        // move the head to the end
        if (idx != 1)
          qnames_aux[size-2] = m_qnames_for_dq[1];
        // the administrative queue stays at index 0
        qnames_aux[0] = m_qnames_for_dq[0];
      }
      // if toHead == false, remove the 'qname' from the array and
      // preserve the order
      else
      {
        for (i=0,j=0; i < size; i++)
        {
          if ((i == idx) || (qname.compareTo(m_qnames_for_dq[i]) == 0))
            continue;
          qnames_aux[j++] = m_qnames_for_dq[i];
        }
      }
      // reference the new queue names
      m_qnames_for_dq = qnames_aux;
    }
  }

  /**
   * Moves every listened name of the given type into m_disabled_queues and keeps the order of the
   * remaining names.
   */
  public void disableQueueType(int qtype)
  {
    synchronized (m_qnames_lock)
    {
      ArrayList qnames_list = new ArrayList();
      int i, size = m_qnames_for_dq.length;

      for (i=0; i < size; i++)
      {
        if ( ( (qtype == EMAIL_QUEUE) && isEmailQueue(m_qnames_for_dq[i]) ) ||
             ( (qtype == OSCMD_QUEUE) && isOscmdQueue(m_qnames_for_dq[i]) ) ||
             ( (qtype == PLSQL_QUEUE) && isPlsqlQueue(m_qnames_for_dq[i]) ) ||
             ( (qtype == SNMP_QUEUE) && isSnmpQueue(m_qnames_for_dq[i]) ) )
          m_disabled_queues.add(m_qnames_for_dq[i]);
        else
          qnames_list.add(m_qnames_for_dq[i]);
      }

      size = qnames_list.size();

      // allocate a new listen list for registration
      m_qnames_for_dq = new String[size];
      for (i=0; i < size; i++)
        m_qnames_for_dq[i] = (String )qnames_list.get(i);
    }
  }

  /**
   * Moves every disabled name of the given type back into the listen list through addQueue and
   * leaves the other names disabled. Callers must clear the type's m_bNoMore flag first. While the
   * flag is set, addQueue appends the name to m_disabled_queues again. That list is then replaced
   * by qnames_list below, so the name would end up in neither list.
   */
  public void enableQueueType(int qtype)
  {
    synchronized (m_qnames_lock)
    {
      String qname = null;
      int i, size = m_disabled_queues.size();
      ArrayList qnames_list = new ArrayList();

      for (i=0; i < size; i++)
      {
        qname = (String )m_disabled_queues.get(i);

        if ( ( (qtype == EMAIL_QUEUE) && isEmailQueue(qname) ) ||
             ( (qtype == OSCMD_QUEUE) && isOscmdQueue(qname) ) ||
             ( (qtype == PLSQL_QUEUE) && isPlsqlQueue(qname) ) ||
             ( (qtype == SNMP_QUEUE) && isSnmpQueue(qname) ) )
          addQueue(qname);
        else
          qnames_list.add(qname);
      }

      m_disabled_queues.clear();
      m_disabled_queues = qnames_list;
    }
  }

  /**
   * to be called to (re)set the maximum number of messages that
   * can be delivered for certain queue type
   */
  public void resetDeliveryLimits()
  {
    // For each type there are two cases. If the cap tripped and its end time has passed, the count
    // restarts and the type's queues are listened to again. If the cap never tripped and a minute
    // has passed since the window opened, only the count restarts. Example: window opened at t0,
    // cap not reached; at t0+61 s the count and start time go back to 0.
    long now = System.currentTimeMillis();

    // End-time check goes first: after one minute the start-time
    // condition passes too, and without the end-time check first
    // the disabled queues would never be enabled again.

    if ((m_email_limit_end_time != 0) && (m_email_limit_end_time < now))
    {
      // reset all flags and start minute measuring again
      m_bNoMoreEmails = false;
      m_nEmails = 0;
      m_email_limit_start_time = 0;
      m_email_limit_end_time = 0;
      // the queues were disabled because the maximum had been reached,
      // now it's time to include the disabled queues.
      enableQueueType(EMAIL_QUEUE);
    }
    else if ( (m_email_limit_start_time != 0) &&
              ( (m_email_limit_start_time + 60000) < now ) )
    {
      // reset all flags and start minute measuring again
      m_bNoMoreEmails = false;
      m_nEmails = 0;
      m_email_limit_start_time = 0;
      m_email_limit_end_time = 0;
    }

    if ((m_oscmd_limit_end_time != 0) && (m_oscmd_limit_end_time < now))
    {
      // reset all flags and start minute measuring again
      m_bNoMoreOscmds = false;
      m_nOscmds = 0;
      m_oscmd_limit_start_time = 0;
      m_oscmd_limit_end_time = 0;
      // the queues were disabled because the maximum had been reached,
      // now it's time to include the disabled queues.
      enableQueueType(OSCMD_QUEUE);
    }
    else if ( (m_oscmd_limit_start_time != 0) &&
              ( (m_oscmd_limit_start_time + 60000) < now ) )
    {
      // reset all flags and start minute measuring again
      m_bNoMoreOscmds = false;
      m_nOscmds = 0;
      m_oscmd_limit_start_time = 0;
      m_oscmd_limit_end_time = 0;
    }

    if ((m_plsql_limit_end_time != 0) && (m_plsql_limit_end_time < now))
    {
      // reset all flags and start minute measuring again
      m_bNoMorePlsql = false;
      m_nPlsql = 0;
      m_plsql_limit_start_time = 0;
      m_plsql_limit_end_time = 0;
      // the queues were disabled because the maximum had been reached,
      // now it's time to include the disabled queues.
      enableQueueType(PLSQL_QUEUE);
    }
    else if ( (m_plsql_limit_start_time != 0) &&
              ( (m_plsql_limit_start_time + 60000) < now ) )
    {
      // reset all flags and start minute measuring again
      m_bNoMorePlsql = false;
      m_nPlsql = 0;
      m_plsql_limit_start_time = 0;
      m_plsql_limit_end_time = 0;
    }

    if ((m_snmp_limit_end_time != 0) && (m_snmp_limit_end_time < now))
    {
      // reset all flags and start minute measuring again
      m_bNoMoreTraps = false;
      m_nTraps = 0;
      m_snmp_limit_start_time = 0;
      m_snmp_limit_end_time = 0;
      // the queues were disabled because the maximum had been reached,
      // now it's time to include the disabled queues.
      enableQueueType(SNMP_QUEUE);
    }
    else if ( (m_snmp_limit_start_time != 0) &&
              ( (m_snmp_limit_start_time + 60000) < now ) )
    {
      // reset all flags and start minute measuring again
      m_bNoMoreTraps = false;
      m_nTraps = 0;
      m_snmp_limit_start_time = 0;
      m_snmp_limit_end_time = 0;
    }
  }

  /**
   * Needs m_qnames_desc and m_conn, both set in run() before the first call. The lock keeps the
   * copied names consistent with concurrent list edits.
   */
  public ARRAY getQueueNamesForDQ() throws SQLException
  {
    synchronized (m_qnames_lock)
    {
      return ( new ARRAY(m_qnames_desc, m_conn, m_qnames_for_dq) );
    }
  }

  /**
   * Handle messages enqueued in the administrative queue.
   * @param conn
   */
  private void handleAdminNotification(Connection conn)
  {
    String sql =
      "BEGIN EMD_NOTIFICATION.DEQUEUE(?, ?, ?, ?); END;";
    OracleCallableStatement stmt = null;
    RAW msgID = null;
    STRUCT msg = null;

    try
    {
      stmt = (OracleCallableStatement)conn.prepareCall(sql);

      stmt.setString(1, m_admin_qname);
      stmt.setInt(2, 1);
      stmt.registerOutParameter(3, OracleTypes.RAW);
      stmt.registerOutParameter(4, OracleTypes.STRUCT, "MGMT_NOTIFY_NOTIFICATION");

      stmt.execute();

      msgID = stmt.getRAW(3);
      msg = stmt.getSTRUCT(4);
      
      Notification n = new Notification();
      n.init(msg, m_admin_qname, msgID);

      Delivery dt = null;

      // Types 5 and 6 name the queue through the device name. Type 5 stops that queue's Delivery,
      // then drops it from the listen list and m_dts. Type 6 creates and registers a Delivery
      // unless one already exists. Any other type is dequeued and dropped.
      switch (n.getNotificationType())
      {
        // the below two types use the device name as the queue name
        case 5:
          // stop handling the queue
	  dt = (Delivery )m_dts.get(n.getDeviceName());
          if (dt != null)
          {
            dt.exit();
            removeQueue(n.getDeviceName(), false);
            m_dts.remove(n.getDeviceName());
            if (s_log.isInfoEnabled())
              s_log.info("Stopped handling notifications for "+ n.getDeviceName());
          }
	  break;

	case 6:
          // start handling the queue
          if (m_dts.get(n.getDeviceName()) == null)
          {
            dt = new Delivery(m_ctxt, this, m_connSrc);
            dt.setQueueName(n.getDeviceName());
            m_dts.put(n.getDeviceName(), dt);
            addQueue(n.getDeviceName());
            if (s_log.isInfoEnabled())
              s_log.info("Handling notifications for "+n.getDeviceName());
          }
	  break;

        default:
          break;
      }
      // The commit makes the dequeue final. On any failure the transaction is rolled back instead.
      conn.commit();
    }
    catch (Exception ex)
    {
      s_log.error("Error dequeuing administrative message: "+ex, ex);
      JDBCUtil.forceTransactionRollback(m_conn);
    }
    finally
    {
      JDBCUtil.close(stmt);
    }

    return;
  }

  /**
   * Hands the queue's Delivery to a pooled worker and takes the queue out of the listen list while
   * the worker has it. When no worker can be had, the method returns before counting. The queue
   * then stays in the list, so the next QUEUE_READY call can report it again.
   */
  private void dispatchNotification(String qname)
  {
    Delivery ds = (Delivery )m_dts.get(qname);

    if (s_log.isInfoEnabled())
      s_log.info("Notification ready on "+qname);

    try
    {
      Worker worker = m_threadPool.getWorker();
      worker.setWork(ds);
      worker.setThreadName("DeliveryThread-"+qname);

      // The qname is taken out of the listen list while its Delivery
      // is working; the queue at the head of the list is moved to the end.
      removeQueue(qname, true);
    }
    catch(NoAvailabilityException nae)
    {
      s_log.error("No available worker thread to handle notification. "+
                  "Consider increasing "+MAX_THREADS_PROP+" - "+
                  nae.getMessage());
      return;
    }
    catch(WorkerBusyException wbe)
    {
      s_log.error("Worker thread already handling notification: "+wbe.getMessage());
      return;
    }

    long now = System.currentTimeMillis();

    // adjust counters
    if (isEmailQueue(qname))
    {
      // The cap trips only when the count equals the limit exactly, inside the window opened in
      // run(). Example: limit 250, window opened at t0, 250th dispatch at t0+40 s. minute is
      // 40000, so the type stays disabled until now + 20000 = t0+60 s, and resetDeliveryLimits
      // enables it after that.
      m_nEmails++;
      long minute = now - m_email_limit_start_time;
      if ((m_nEmails == m_emails_per_minute) && (minute < 60000))
      {
        // the maximum for this minute has been reached: stop listening
        // to this queue type until the minute ends
        m_bNoMoreEmails = true;
        disableQueueType(EMAIL_QUEUE);
        // time when this 1 minute ends
        m_email_limit_end_time = now + (60000 - minute);
      }
    }
    else if (isOscmdQueue(qname))
    {
      m_nOscmds++;
      long minute = now - m_oscmd_limit_start_time;
      if ((m_nOscmds == m_oscmds_per_minute) && (minute <= 60000))
      {
        // the maximum for this minute has been reached: stop listening
        // to this queue type until the minute ends
        m_bNoMoreOscmds = true;
        disableQueueType(OSCMD_QUEUE);
        m_oscmd_limit_end_time = now + (60000 - minute);
      }
    }
    else if (isPlsqlQueue(qname))
    {
      m_nPlsql++;
      long minute = now - m_plsql_limit_start_time;
      if ((m_nPlsql == m_plsql_per_minute) && (minute <= 60000))
      {
        // the maximum for this minute has been reached: stop listening
        // to this queue type until the minute ends
        m_bNoMorePlsql = true;
        disableQueueType(PLSQL_QUEUE);
        m_plsql_limit_end_time = now + (60000 - minute);
      }
    }
    else if (isSnmpQueue(qname))
    {
      m_nTraps++;
      long minute = now - m_snmp_limit_start_time;
      if ((m_nTraps == m_traps_per_minute) && (minute <= 60000))
      {
        // the maximum for this minute has been reached: stop listening
        // to this queue type until the minute ends
        m_bNoMoreTraps = true;
        disableQueueType(SNMP_QUEUE);
        m_snmp_limit_end_time = now + (60000 - minute);
      }
    }

  }

  /**
   * Sums delivered counts and times from every Delivery per queue type and writes one MGMT_LOG row
   * for each type that delivered anything. The statement is prepared only when some count is
   * positive, and each execute is guarded by its own count, so stmt is set wherever it is used.
   * Any SQL failure ends this round without logging the remaining types.
   */
  private void logPerformance()
  {
    if (m_dts == null)
      return;

    int emailsDelivered = 0;
    int oscmdsDelivered = 0;
    int plsqlsDelivered = 0;
    int snmptrapsDelivered = 0;
    long emailsDeliveredTime = 0;
    long oscmdsDeliveredTime = 0;
    long plsqlsDeliveredTime = 0;
    long snmptrapsDeliveredTime = 0;
    String qname = null;
    ArrayList dtPerf = new ArrayList();

    for (Iterator it = m_dts.values().iterator(); it.hasNext(); )
    {
      Delivery dt = (Delivery)it.next();
      dtPerf.clear();
      // getDeliveryCount must fill index 0 with an Integer count and index 1 with a Long time. Any
      // other content fails the casts below.
      dt.getDeliveryCount(dtPerf);
      // get number of items delivered since last log
      int nDelivered = ((Integer )dtPerf.get(0)).intValue();
      long timeDelivered = ((Long )dtPerf.get(1)).longValue();
      qname = dt.getQueueName();

      if (isEmailQueue(qname))
      {
        emailsDelivered += nDelivered;
        emailsDeliveredTime += timeDelivered;
      }
      else if (isOscmdQueue(qname))
      {
        oscmdsDelivered += nDelivered;
        oscmdsDeliveredTime += timeDelivered;
      }
      else if (isPlsqlQueue(qname))
      {
        plsqlsDelivered += nDelivered;
        plsqlsDeliveredTime += timeDelivered;
      }
      else if (isSnmpQueue(qname))
      {
        snmptrapsDelivered += nDelivered;
        snmptrapsDeliveredTime += timeDelivered;
      }
    }

    String sel =
  "BEGIN MGMT_LOG.LOG_PERFORMANCE(?, ?, SYSDATE, ?, ?, ?,NULL,NULL,NULL,?); END;";
    OracleCallableStatement stmt = null;

    if ((emailsDelivered > 0) ||
        (oscmdsDelivered > 0) ||
        (plsqlsDelivered > 0) ||
        (snmptrapsDelivered > 0))
    {
      try
      {
        stmt = (OracleCallableStatement)m_conn.prepareCall(sel);

        stmt.setString(1, DELIVERY_MODULE_NAME);
        // startTime will be SYSDATE in MGMT_LOG.LOG_PERFORMANCE()
        stmt.setString(3, "Y");
        stmt.setString(6, m_omsName);
      }
      catch (SQLException sqle)
      {
        JDBCUtil.close(stmt);
        return;
      }
    }

    if ( emailsDelivered > 0 )
    {
      try
      {
        stmt.setLong(2, emailsDeliveredTime);
        stmt.setString(4, PERF_EMAIL_NOTIFICATIONS_DELIVERED);
        stmt.setInt(5, emailsDelivered);
        stmt.execute();
      }
      catch (SQLException sqle)
      {
        JDBCUtil.close(stmt);
        return;
      }
    }

    if ( oscmdsDelivered > 0 )
    {
      try
      {
        stmt.setLong(2, oscmdsDeliveredTime);
        stmt.setString(4, PERF_OSCMD_NOTIFICATIONS_DELIVERED);
        stmt.setInt(5, oscmdsDelivered);
        stmt.execute();
      }
      catch (SQLException sqle)
      {
        JDBCUtil.close(stmt);
        return;
      }
    }

    if ( plsqlsDelivered > 0 )
    {
      try
      {
        stmt.setLong(2, plsqlsDeliveredTime);
        stmt.setString(4, PERF_PLSQL_NOTIFICATIONS_DELIVERED);
        stmt.setInt(5, plsqlsDelivered);
        stmt.execute();
      }
      catch (SQLException sqle)
      {
        JDBCUtil.close(stmt);
        return;
      }
    }

    if ( snmptrapsDelivered > 0 )
    {
      try
      {
        stmt.setLong(2, snmptrapsDeliveredTime);
        stmt.setString(4, PERF_SNMP_NOTIFICATIONS_DELIVERED);
        stmt.setInt(5, snmptrapsDelivered);
        stmt.execute();
      }
      catch (SQLException sqle)
      {
        JDBCUtil.close(stmt);
        return;
      }
    }

    if ((emailsDelivered > 0) ||
        (oscmdsDelivered > 0) ||
        (plsqlsDelivered > 0) ||
        (snmptrapsDelivered > 0))
    {
      JDBCUtil.close(stmt);
    }
  }

  // returns max number of emails to be delivered over the same connection
  public static int getMaxEmailsPerConnection()
  {
    return m_emails_per_conn;
  }

  public static int getMaxEmailsPerMinute()
  {
    return m_emails_per_minute;
  }

  public static int getMaxOsCmdsPerMinute()
  {
    return m_oscmds_per_minute;
  }

  public static int getOsCmdTimeout()
  {
    return m_oscmd_timeout;
  }

  public static int getMaxPlsqlProcsPerMinute()
  {
    return m_plsql_per_minute;
  }

  public static int getMaxSnmpTrapsPerMinute()
  {
    return m_traps_per_minute;
  }

  public static int getQueueTimeout()
  {
    return m_qtimeout;
  }

  public static int getShortFormatLen()
  {
    return m_short_format_len;
  }

  public static int getShortFormat()
  {
    return m_short_format;
  }

  /**
   * Set-up runs once: wait for the repository, register the OMS to learn the administrative queue
   * name, then create the worker pool. A set-up failure requests a restart. The loop then waits in
   * QUEUE_READY for a ready queue and handles it until m_bExit is set.
   */
  public void run()
  {
    OracleCallableStatement stmt = null;
    // timestamp of the last health monitor ping
    long last_ping = 0;
    String sqlStmt = null;

    try
    {
      setName("NotificationMgrThread");
      Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

      if (s_log.isInfoEnabled())
        s_log.info("Waiting for connection to EM Repository...");
      m_connSrc.blockUntilValid();
      getConnection();

      OMSHeartbeatRecorder hbeatRecorder =
        (OMSHeartbeatRecorder )ServiceUtil.getService(m_ctxt, OMSHeartbeatRecorder.class.getName());
      m_omsID = hbeatRecorder.getOMSId();
      m_omsName = Console.getOmsName(m_ctxt);

      // register with the health monitor
      m_health_mgr_timeout = Math.max(NOTIFICATION_MGR_MIN_TIMEOUT, m_qtimeout * 2) * 1000;
      // The timeout is in milliseconds and is at least 600 s and at least twice the queue timeout.
      // The default 30 s queue timeout gives max(600, 60) * 1000 = 600000; a 400 s queue timeout
      // gives 800000. The loop pings every half of it, so one QUEUE_READY wait fits between pings.
      m_taskRegistry =
        HealthMonitor.registerTask(m_health_mgr_timeout/1000, true, this);
      m_taskRegistry.ping();
      last_ping = System.currentTimeMillis();

      // Register OMS
      if (s_log.isInfoEnabled())
        s_log.info("Registering for Administrative Queue Name...");

      sqlStmt =
        "BEGIN EMD_NOTIFICATION.REGISTER_OMS(?, ?); END;";
      OracleCallableStatement stmt_getadmin = null;

      m_admin_qname = null;

      try
      {
        stmt_getadmin = (OracleCallableStatement )m_conn.prepareCall(sqlStmt);
        stmt_getadmin.setLong(1, m_omsID);
        stmt_getadmin.registerOutParameter(2, OracleTypes.VARCHAR);
        stmt_getadmin.execute();
        m_admin_qname = stmt_getadmin.getString(2);
        m_conn.commit();
      }
      finally
      {
        JDBCUtil.close(stmt_getadmin);
      }

      if (s_log.isInfoEnabled())
        s_log.info("Administrative Queue is "+m_admin_qname);

      // the list of queue names to dequeue
      m_qnames_for_dq = new String[1];
      // Index 0 holds the administrative queue for the whole run. removeQueue with toHead and
      // resyncListenList rely on that.
      m_qnames_for_dq[0] = m_admin_qname;
     
      sqlStmt =
        "BEGIN EMD_NOTIFICATION.QUEUE_READY(?, ?, ?); END;";

      // notifications are delivered by a pool of worker threads

      if (s_log.isInfoEnabled())
        s_log.info("Creating thread pool: min = "+m_min_threads+" max = "+m_max_threads);

      m_threadPool = new ThreadPoolManager(m_min_threads, m_max_threads);

    }
    catch(Throwable t)
    {
      s_log.error("NotificationMgr encountered an unexpected error in " +
                  "initialization and cannot proceed: "+t);

      // Restart the OMS
      HealthMonitor.restart("NotificationMgr", t.getMessage());
    }

    int qtimeout = m_qtimeout;
    long last_perf_log = 0L;

    while (!m_bExit)
    {
      try
      {
        long now;

        now = System.currentTimeMillis();
        if (now - last_ping >= m_health_mgr_timeout / 2)
        {
          m_taskRegistry.ping();
          last_ping = now;
        }

        // log performance data every 5 minutes
        if ((now - last_perf_log) >= 300000)
        {
          logPerformance();
          last_perf_log = now;
        }

        // reset maximum delivered flags if one minute has passed since
        // the first delivery of a certain operation
        resetDeliveryLimits();

        // Prepared lazily and set back to null after any non-timeout error. The statement and the
        // array descriptor are then recreated on the connection made by resetConnection.
        if (stmt == null)
        {
          stmt = (OracleCallableStatement)m_conn.prepareCall(sqlStmt);
          m_qnames_desc =
            ArrayDescriptor.createDescriptor("SMP_EMD_STRING_ARRAY", m_conn);
          // the ready queue name is returned as VARCHAR
          stmt.registerOutParameter(3, OracleTypes.VARCHAR);
        }
        // The array is a snapshot, so names added or removed by other threads take effect only on
        // the next pass. If its length differs from the registered Deliveries plus the
        // administrative queue, some queues are busy or disabled. The 1 s wait then brings the
        // loop back quickly to re-read the list and run resetDeliveryLimits.
        ARRAY qnames_dq = getQueueNamesForDQ();

        // if some Delivery queues are not listened to, set timeout low
        if (qnames_dq.length() != (m_dts.size()+1))
          qtimeout = SHORT_QTIMEOUT;
        else
        {
          qtimeout = m_qtimeout;
        }

        stmt.setARRAY(1, qnames_dq);
        stmt.setInt(2, qtimeout);

        stmt.execute();
       
        long now_aux = System.currentTimeMillis(); 
        // Each per-type window opens on the first normal return of QUEUE_READY after a reset, not
        // at startup. resetDeliveryLimits puts a start time back to 0 when its minute ends, so the
        // next return opens a new window.
        if (m_email_limit_start_time == 0)
          m_email_limit_start_time = now_aux;

        if (m_oscmd_limit_start_time == 0)
          m_oscmd_limit_start_time = now_aux;

        if (m_plsql_limit_start_time == 0)
          m_plsql_limit_start_time = now_aux;

        if (m_snmp_limit_start_time == 0)
          m_snmp_limit_start_time= now_aux;

        String qname = stmt.getString(3);
        // check if this is the administrative queue
        if (qname.compareTo(m_admin_qname) == 0)
        {
          handleAdminNotification(m_conn);
        }
        else
        {
          dispatchNotification(qname);
        }
      }
      catch (SQLException e)
      {
        // The list is rebuilt from the keys of m_dts, one entry per registered queue. The rebuilt
        // list includes queues that were busy or held in m_disabled_queues.
        if (e.getErrorCode() == DUPLICATE_AGENT)
        {
          // rebuild the listen list on duplicate agent
          resyncListenList();
        }
        else if (e.getErrorCode() == ORA_INVALID_PKG_STATE_ERR ||
                 e.getErrorCode() == ORA_DISCARDED_PKG_STATE_ERR)
        {
          s_log.error("Bouncing OMS on getting ORA-04061 / ORA-04068 error");
          HealthMonitor.restart("OMS Notification Manager",
                                INVALID_PKG_STATE_ERR_MSG);
        }
        // listener can receive ORA-25254: time-out in LISTEN waiting for a
        // message.
        else if (e.getErrorCode() != LISTEN_TIMEOUT)
        {
          int errorCode = e.getErrorCode();
          String msg = e.getMessage();

          // The statement belongs to the connection about to be reset, so it is closed and nulled
          // for re-preparation. The 5 s sleep limits how often a failing repository is retried.
          JDBCUtil.close(stmt);
          stmt = null;

          try
          {
            Thread.sleep(5000);
          }
          catch (InterruptedException ie) {}

          // error logging will fill log files with lots of similar messages,
          // so print error messages through a counter.
          if ((m_last_error_code == 0) || (m_last_error_code != errorCode))
          {
            s_log.error("Error checking queue: "+msg);
            m_last_error_code = errorCode;
            m_error_count = 1;
          }
          else if (m_last_error_code == errorCode)
          {
            m_error_count++;
            if (m_error_count == 100)
            {
              s_log.error("Error checking queue (repeat): "+msg);
              // reset error count from the next log message
              m_error_count = 0;
            }
          }

          // not a listen timeout, so reset the connection
          resetConnection();
        }
        else if (s_log.isDebugEnabled())
          s_log.debug("queue_ready returned with to="+qtimeout);
      }
      catch (OutOfMemoryError ome)
      {
        HealthMonitor.restartOnOutOfMemory("NotificationMgr");
      }
      catch(Throwable t)
      {
        s_log.error(t, t);
        JDBCUtil.forceTransactionRollback(m_conn);
        try
        {
          Thread.sleep(5000);
        }
        catch (InterruptedException ie) {}
      }
    }
    
    if (s_log.isInfoEnabled())
      s_log.info("Exiting");

    if (stmt != null)
    {
      JDBCUtil.close(stmt);
    }

    closeConnection();

    if (m_dts != null)
    {
      for (Iterator it = m_dts.values().iterator(); it.hasNext(); )
        ((Delivery)it.next()).exit();
    }
  }

  /**
   * Must run before start(). It loads the static limits, which are shared by all instances and
   * read through the static getters, and it sets m_connSrc. setDaemon is only allowed before a
   * thread starts. An unknown short format value, compared case-insensitively, falls back to both.
   */
  public void init(ServletContext ctxt)
  {
    m_ctxt = ctxt;
    ConfigManager cm = ConfigManager.getInstance(m_ctxt);
    m_qtimeout = cm.getIntProperty(QTIMEOUT_PROP, DEFAULT_QTIMEOUT);

    m_emails_per_conn =
      cm.getIntProperty(EMAILS_PER_CONN_PROP, DEFAULT_EMAILS_PER_CONN);

    m_emails_per_minute =
      cm.getIntProperty(EMAILS_PER_MINUTE_PROP, DEFAULT_EMAILS_PER_MINUTE);

    m_oscmds_per_minute =
      cm.getIntProperty(OSCMDS_PER_MINUTE_PROP, DEFAULT_OSCMDS_PER_MINUTE);

    m_oscmd_timeout =
      cm.getIntProperty(OSCMD_TIMEOUT_PROP, DEFAULT_OSCMD_TIMEOUT);

    m_plsql_per_minute =
      cm.getIntProperty(PLSQL_PER_MINUTE_PROP, DEFAULT_PLSQL_PER_MINUTE);

    m_traps_per_minute =
      cm.getIntProperty(TRAPS_PER_MINUTE_PROP, DEFAULT_TRAPS_PER_MINUTE);

    m_min_threads =
      cm.getIntProperty(MIN_THREADS_PROP, DEFAULT_MIN_THREADS);

    m_max_threads =
      cm.getIntProperty(MAX_THREADS_PROP, DEFAULT_MAX_THREADS);

    m_short_format_len =
      cm.getIntProperty(SHORT_FORMAT_LEN_PROP, DEFAULT_SHORT_FORMAT_LEN);

    m_str_short_format =
      cm.getProperty(SHORT_FORMAT_PROP, DEFAULT_SHORT_FORMAT);

    if (s_log.isInfoEnabled())
      s_log.info("Short format maximum length is "+m_short_format_len);

    if (m_str_short_format.compareToIgnoreCase(SHORT_FORMAT_BODY_STR) == 0)
    {
      m_short_format = SHORT_FORMAT_BODY;
      if (s_log.isInfoEnabled())
        s_log.info("Short format is set to body");
    }
    else if (m_str_short_format.compareToIgnoreCase(SHORT_FORMAT_SUBJECT_STR) == 0)
    {
      m_short_format = SHORT_FORMAT_SUBJECT;
      if (s_log.isInfoEnabled())
        s_log.info("Short format is set to subject");
    }
    else
    {
      m_short_format = SHORT_FORMAT_BOTH;
      if (s_log.isInfoEnabled())
        s_log.info("Short format is set to both subject and body");
    }

    m_connSrc =
      (ConnectionService )ServiceUtil.getService(ctxt, ConnectionService.class.getName());

    this.setDaemon(true);
  }

  /**
   * The loop sees m_bExit only when it comes back from QUEUE_READY, after at most the current
   * queue timeout, so it may still be running when this returns. Unregistering uses a private
   * connection from m_connSrc, not m_conn, which the loop thread keeps using.
   */
  public void destroy()
  {
    // tell the NotificationMgr thread to stop
    m_bExit = true;
    long destroyStartTime = System.currentTimeMillis();
    DestroyNotificationMgrThread th = null;
    
    try
    {
      synchronized (m_repositoryNotifierWaitObj)
      {
        // unregister the OMS in a separate thread
        th = new DestroyNotificationMgrThread(this);
        th.setDaemon(true);
        th.start();

        // wait at most 10 seconds for the repository to be notified
        if (s_log.isDebugEnabled())
          s_log.debug("NotificationMgr: Waiting for repository to be notified that the OMS is going down." );
        // The lock is taken before the helper thread starts, so its notifyAll in finally cannot
        // run until wait() releases the lock. The notification therefore cannot arrive before the
        // wait begins. The wait also ends after 10 seconds if unregistering is still running.
        m_repositoryNotifierWaitObj.wait(10000);
      }
    }
    catch (InterruptedException ie) {}
    
    if (s_log.isDebugEnabled())
    {
      s_log.debug("NotificationMgr: Destruction finished and took " +
        (System.currentTimeMillis() - destroyStartTime) + " milliseconds." );
    }
  }

  /** Lock used to wait until the repository has been notified
    * that the OMS is going down.
    */
  private Object m_repositoryNotifierWaitObj = new Object();
  
  static class DestroyNotificationMgrThread extends Thread
  {
    private final NotificationMgr notificationMgr;
    
    DestroyNotificationMgrThread(NotificationMgr notificationMgr)
    {
      this.notificationMgr = notificationMgr;
    }
    
    /**
     * The finally block notifies even after a failure, so destroy() stops waiting at once.
     */
    public void run()
    {
      Connection conn = null;
      String sql = "BEGIN EMD_NOTIFICATION.UNREGISTER_OMS(?); END;";
      OracleCallableStatement stmt = null;
  
      try
      {
        conn = notificationMgr.m_connSrc.getPrivateConnection();
        stmt = (OracleCallableStatement)conn.prepareCall(sql);
  
        stmt.setLong(1, notificationMgr.m_omsID);
  
        stmt.execute();
        conn.commit();
      }
      catch (SQLException e)
      {
        s_log.error("Error unregistering: "+e.getMessage(), e);
        if (conn != null)
          JDBCUtil.forceTransactionRollback(conn);
      }
      finally
      {
        if (stmt != null)
          JDBCUtil.close(stmt);
        if (conn != null)
          JDBCUtil.close(conn);
        synchronized (notificationMgr.m_repositoryNotifierWaitObj)
        {
          notificationMgr.m_repositoryNotifierWaitObj.notifyAll();
        }
      }
    }
  }
}
