package oracle.sysman.emdrep.failover;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.eml.app.Console;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
 * Registers this server in the repository under its name and gives its id. The registration
 * is made on first use, once the repository is verified, and records the time as the server's
 * heartbeat.
 */
public class OMSHeartbeatRecorder implements Service
{
  private ServletContext m_ctx;
  private long m_omsId = -1;

  public void init(ServletContext ctx)
  {
    m_ctx = ctx;
  }

  public void destroy()
  {
  }

  /**
   * This server's id in the repository.
   */
  public synchronized long getOMSId() throws SQLException
  {
    if (m_omsId >= 0)
      return m_omsId;
    ConnectionService connSvc = (ConnectionService) ServiceUtil.getService(
      m_ctx, ConnectionService.class.getName());
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = connSvc.getPrivateConnection();
      stmt = conn.prepareStatement(
        "INSERT INTO mgmt_oms_parameters (oms_name, last_heartbeat) VALUES (?, LOCALTIMESTAMP) "
        + "ON CONFLICT (oms_name) DO UPDATE SET last_heartbeat = EXCLUDED.last_heartbeat "
        + "RETURNING oms_id");
      stmt.setString(1, Console.getOmsName(m_ctx));
      rs = stmt.executeQuery();
      rs.next();
      m_omsId = rs.getLong(1);
      conn.commit();
    }
    finally
    {
      JDBCUtil.close(conn, stmt, rs);
    }
    return m_omsId;
  }
}
