package oracle.sysman.emdrep.notification;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emdrep.ping.ProcessExecutor;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Delivers the notifications of one queue. Run on a pooled worker when the queue is ready, it
 * takes each notification off the queue and delivers it by the queue's kind (EMAIL, OSCMD, PLSQL
 * or SNMP, the prefix of its name) to the device the notification names, committing each,
 * until the queue is empty; then it gives the queue back to the NotificationMgr. A notification
 * that cannot be delivered is logged and dropped.
 */
public class Delivery implements Runnable
{
  /** SNMP trap of a notification, with its subject, message and device as variables. */
  static final String TRAP_OID = "1.3.6.1.3.1.1";
  static final String SUBJECT_OID = "1.3.6.1.3.1.2.1";
  static final String MESSAGE_OID = "1.3.6.1.3.1.2.2";
  static final String DEVICE_OID = "1.3.6.1.3.1.2.3";

  private static final int QUEUE_EMPTY = 25228;
  private static final String MAIL_SERVER_PROP = "em.notification.mail_server";
  private static final String MAIL_PORT_PROP = "em.notification.mail_port";
  private static final String MAIL_FROM_PROP = "em.notification.mail_from";

  private ServletContext m_ctx;
  private NotificationMgr m_mgr;
  private ConnectionService m_connSvc;
  private String m_qname;
  private boolean m_exit = false;
  private boolean m_running = false;
  private int m_delivered = 0;
  private long m_time = 0;
  private Session m_session;
  private Transport m_transport;
  private int m_sentOnTransport = 0;

  public Delivery(ServletContext ctx, NotificationMgr mgr, ConnectionService connSvc)
  {
    m_ctx = ctx;
    m_mgr = mgr;
    m_connSvc = connSvc;
  }

  public void setQueueName(String qname)
  {
    m_qname = qname;
  }

  public String getQueueName()
  {
    return m_qname;
  }

  /** Stops the delivery after the notification in hand. */
  public void exit()
  {
    m_exit = true;
  }

  /**
   * Adds the number delivered (Integer) and the time it took in ms (Long) since the last call.
   */
  public synchronized void getDeliveryCount(ArrayList out)
  {
    out.add(new Integer(m_delivered));
    out.add(new Long(m_time));
    m_delivered = 0;
    m_time = 0;
  }

  public void run()
  {
    synchronized (this)
    {
      if (m_running)
        return;
      m_running = true;
    }
    Connection conn = null;
    try
    {
      conn = m_connSvc.getPrivateConnectionWaitn();
      Notification n;
      while (!m_exit && (n = dequeue(conn)) != null)
      {
        long start = System.currentTimeMillis();
        try
        {
          deliver(conn, n);
          synchronized (this)
          {
            m_delivered++;
            m_time += System.currentTimeMillis() - start;
          }
        }
        catch (Exception e)
        {
          NotificationMgr.s_log.error("Could not deliver the notification on " + m_qname
                                      + " to " + n.getDeviceName() + ": " + e, e);
        }
        conn.commit();
      }
    }
    catch (SQLException e)
    {
      NotificationMgr.s_log.error("Could not take notifications from " + m_qname + ": " + e, e);
      JDBCUtil.forceTransactionRollback(conn);
    }
    finally
    {
      closeTransport();
      JDBCUtil.close(conn);
      synchronized (this)
      {
        m_running = false;
      }
      if (!m_exit)
        m_mgr.addQueue(m_qname);
    }
  }

  /** The next notification of the queue, or null when it is empty. */
  private Notification dequeue(Connection conn) throws SQLException
  {
    OracleCallableStatement stmt = null;
    try
    {
      stmt = (OracleCallableStatement) conn.prepareCall(
        "BEGIN EMD_NOTIFICATION.DEQUEUE(?, ?, ?, ?); END;");
      stmt.setString(1, m_qname);
      stmt.setInt(2, 0);
      stmt.registerOutParameter(3, OracleTypes.RAW);
      stmt.registerOutParameter(4, OracleTypes.STRUCT, "MGMT_NOTIFY_NOTIFICATION");
      stmt.execute();
      Notification n = new Notification();
      n.init(stmt.getSTRUCT(4), m_qname, stmt.getRAW(3));
      return n;
    }
    catch (SQLException e)
    {
      if (e.getErrorCode() == QUEUE_EMPTY)
        return null;
      throw e;
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  private void deliver(Connection conn, Notification n) throws Exception
  {
    String[] device = getDevice(conn, n.getDeviceName());
    if (m_qname.startsWith("EMAIL"))
      sendMail(n, device[0], "Y".equals(device[1]));
    else if (m_qname.startsWith("OSCMD"))
      runCommand(n, device[2]);
    else if (m_qname.startsWith("PLSQL"))
      callProcedure(conn, n, device[3]);
    else if (m_qname.startsWith("SNMP"))
      sendTrap(n, device[4], device[5], device[6]);
    else
      throw new IllegalStateException("Unknown kind of queue " + m_qname);
  }

  /**
   * The device's email address, short format flag, program, procedure, SNMP host, port and
   * community.
   */
  private static String[] getDevice(Connection conn, String name) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.prepareStatement("SELECT email_address, short_format, program, procedure_name, "
        + "snmp_host, snmp_port, snmp_community FROM mgmt_notify_devices WHERE device_name = ?");
      stmt.setString(1, name);
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new SQLException("Unknown device " + name);
      String[] device = new String[7];
      for (int i = 0; i < device.length; i++)
        device[i] = rs.getString(i + 1);
      return device;
    }
    finally
    {
      JDBCUtil.close(stmt, rs);
    }
  }

  /**
   * Mails the notification; a short-format device gets the subject, or the message when there
   * is none, cut to the short format length, in the subject, the body or both.
   */
  private void sendMail(Notification n, String address, boolean shortFormat)
    throws MessagingException
  {
    if (m_transport == null || m_sentOnTransport >= NotificationMgr.getMaxEmailsPerConnection())
    {
      closeTransport();
      ConfigManager cm = ConfigManager.getInstance(m_ctx);
      Properties props = new Properties();
      props.setProperty("mail.smtp.host", cm.getProperty(MAIL_SERVER_PROP, "localhost"));
      props.setProperty("mail.smtp.port", cm.getProperty(MAIL_PORT_PROP, "25"));
      props.setProperty("mail.from", cm.getProperty(MAIL_FROM_PROP, "notifications@localhost"));
      m_session = Session.getInstance(props);
      Transport transport = m_session.getTransport("smtp");
      transport.connect();
      m_transport = transport;
      m_sentOnTransport = 0;
    }
    String subject = n.getSubject();
    String body = n.getMessage();
    if (shortFormat)
    {
      String text = subject.length() > 0 ? subject : body;
      if (text.length() > NotificationMgr.getShortFormatLen())
        text = text.substring(0, NotificationMgr.getShortFormatLen());
      int format = NotificationMgr.getShortFormat();
      subject = format == NotificationMgr.SHORT_FORMAT_BODY ? "" : text;
      body = format == NotificationMgr.SHORT_FORMAT_SUBJECT ? "" : text;
    }
    MimeMessage mail = new MimeMessage(m_session);
    mail.setFrom();
    mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
    mail.setSubject(subject, "UTF-8");
    mail.setText(body, "UTF-8");
    try
    {
      m_transport.sendMessage(mail, mail.getAllRecipients());
    }
    catch (MessagingException e)
    {
      // the next mail connects again
      closeTransport();
      throw e;
    }
    m_sentOnTransport++;
  }

  private void closeTransport()
  {
    try
    {
      if (m_transport != null)
        m_transport.close();
    }
    catch (MessagingException e)
    {
      NotificationMgr.s_log.warn("Could not close the mail connection: " + e);
    }
    m_transport = null;
  }

  /**
   * Runs the device's program with the notification in its environment (DEVICE_NAME,
   * QUEUE_NAME, SUBJECT, MESSAGE); it is killed after the OS command timeout.
   */
  private void runCommand(Notification n, String program) throws Exception
  {
    ArrayList env = new ArrayList();
    Iterator it = System.getenv().entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry var = (Map.Entry) it.next();
      env.add(var.getKey() + "=" + var.getValue());
    }
    env.add("DEVICE_NAME=" + n.getDeviceName());
    env.add("QUEUE_NAME=" + m_qname);
    env.add("SUBJECT=" + n.getSubject());
    env.add("MESSAGE=" + n.getMessage());
    ProcessExecutor.ProcessExecutionResult result = new ProcessExecutor().execute(
      new String[] { program }, (String[]) env.toArray(new String[env.size()]),
      NotificationMgr.getOsCmdTimeout() * 1000L);
    if (result.m_retCode != 0)
      throw new Exception(program + " ended with " + result.m_retCode + ": "
                          + new String(result.m_error));
  }

  /** Calls the device's repository procedure with the notification. */
  private static void callProcedure(Connection conn, Notification n, String procedure)
    throws SQLException
  {
    CallableStatement stmt = conn.prepareCall("BEGIN " + procedure + "(?); END;");
    try
    {
      stmt.setObject(1, n.getStruct());
      stmt.execute();
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  /** Sends the notification as an SNMP v2c trap to the device's host and port. */
  private static void sendTrap(Notification n, String host, String port, String community)
    throws Exception
  {
    Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
    try
    {
      CommunityTarget target = new CommunityTarget(GenericAddress.parse("udp:" + host + "/" + port),
                                                   new OctetString(community == null ? "public" : community));
      target.setVersion(SnmpConstants.version2c);
      PDU pdu = new PDU();
      pdu.setType(PDU.TRAP);
      pdu.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(0)));
      pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(TRAP_OID)));
      pdu.add(new VariableBinding(new OID(SUBJECT_OID), new OctetString(n.getSubject())));
      pdu.add(new VariableBinding(new OID(MESSAGE_OID), new OctetString(n.getMessage())));
      pdu.add(new VariableBinding(new OID(DEVICE_OID), new OctetString(n.getDeviceName())));
      snmp.send(pdu, target);
    }
    finally
    {
      snmp.close();
    }
  }
}
