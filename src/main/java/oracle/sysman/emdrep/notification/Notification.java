package oracle.sysman.emdrep.notification;

import java.sql.SQLException;

import oracle.sql.RAW;
import oracle.sql.STRUCT;

/**
 * A notification taken from a queue: a MGMT_NOTIFY_NOTIFICATION message with the attributes
 * notification type, device name, subject and message. On the administrative queue, type 5
 * stops and type 6 starts serving the queue named by the device name.
 */
public class Notification
{
  private STRUCT m_struct;
  private int m_type;
  private String m_deviceName;
  private String m_subject;
  private String m_message;

  public Notification()
  {
  }

  public void init(STRUCT msg, String qname, RAW msgId) throws SQLException
  {
    Object[] attrs = msg.getAttributes();
    m_struct = msg;
    m_type = ((Number) attrs[0]).intValue();
    m_deviceName = (String) attrs[1];
    m_subject = attrs[2] == null ? "" : (String) attrs[2];
    m_message = attrs[3] == null ? "" : (String) attrs[3];
  }

  public int getNotificationType()
  {
    return m_type;
  }

  public String getDeviceName()
  {
    return m_deviceName;
  }

  public String getSubject()
  {
    return m_subject;
  }

  public String getMessage()
  {
    return m_message;
  }

  /** The message as it was dequeued, to pass on to a repository procedure. */
  public STRUCT getStruct()
  {
    return m_struct;
  }
}
