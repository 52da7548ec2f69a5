/*
 * Tests ConnectionService and FGAConnectionCache against a fresh repository state and a mocked
 * servlet context. setUp initialises a ConfigManager, stores it as a context attribute under its
 * class name and then initialises the service; tearDown destroys the service. Connections are
 * refused with "EM Key is Missing" until the repository has been verified, so most tests call
 * blockUntilValid first. The user context of each connection is checked through session settings
 * such as em.user and em.key.
 */
package oracle.sysman.emSDK.svc.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServletRequest;

import oracle.jdbc.OracleConnection;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.ServiceStartup;
import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;
import oracle.sysman.util.jdbc.NoE2EConnectionListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConnectionServiceTest
{
  private File m_config;
  private ServletContext m_ctx;
  private ConnectionService m_service;

  @Before
  public void setUp() throws Exception
  {
    m_config = Repository.newState();
    m_ctx = Servlets.context();
    ConfigManager cm = new ConfigManager();
    cm.init(m_ctx);
    m_ctx.setAttribute(ConfigManager.class.getName(), cm);
    m_service = new ConnectionService();
    m_service.init(m_ctx);
  }

  @After
  public void tearDown()
  {
    m_service.destroy();
  }

  /** The first column of the first row of the query. */
  private static String query(Connection conn, String sql) throws SQLException
  {
    // Only the statement is closed, which under JDBC also closes its current result set; a first
    // row is assumed to exist.
    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery(sql);
    rs.next();
    String value = rs.getString(1);
    stmt.close();
    return value;
  }

  private HttpServletRequest request(String user)
  {
    Map values = new HashMap();
    // The path info /page is expected to appear after the module name in application_name.
    values.put("getPathInfo", "/page");
    return Servlets.request(Servlets.session(user), values);
  }

  @Test
  public void startupRegistersServicesAndVerifiesTheRepository() throws Exception
  {
    ServiceStartup startup = new ServiceStartup();
    ServletContext ctx = Servlets.context();
    startup.contextInitialized(new ServletContextEvent(ctx));
    ConnectionService cs = (ConnectionService) ctx.getAttribute(ConnectionService.class.getName());
    assertNotNull(ctx.getAttribute(ConfigManager.class.getName()));
    Connection conn = null;
    // Polls up to 100 times, 100 ms apart (about 10 seconds), while startup verifies the
    // repository, and accepts only the missing-key error in the meantime.
    for (int i = 0; conn == null && i < 100; i++)
    {
      try
      {
        conn = cs.getPrivateConnection();
      }
      catch (SQLException e)
      {
        assertEquals("EM Key is Missing", e.getMessage());
        Thread.sleep(100);
      }
    }
    assertNotNull(conn);
    conn.close();
    startup.contextDestroyed(new ServletContextEvent(ctx));
  }

  @Test
  public void privateConnectionCarriesUserContextAndKey() throws Exception
  {
    try
    {
      m_service.getPrivateConnection();
      fail("connection without a verified key");
    }
    catch (SQLException e)
    {
      assertEquals("EM Key is Missing", e.getMessage());
    }
    // blockUntilValid must report VRFY_SUCCESS before a private connection is handed out.
    assertEquals(ConnectionService.VRFY_SUCCESS, m_service.blockUntilValid());
    Connection conn = m_service.getPrivateConnection();
    assertEquals("sysman", query(conn, "select current_setting('em.user')"));
    // em.key is upper-cased before it is compared with the key in emkey.ora, so a difference in
    // letter case does not fail the test.
    assertEquals(ConfigManager.readEmKeyFromFile(new File(m_config, "emkey.ora").getPath()),
                 query(conn, "select upper(current_setting('em.key'))"));
    conn.close();
    assertTrue(conn.isClosed());
  }

  @Test
  public void requestConnectionIsBoundToTheRequest() throws Exception
  {
    m_service.blockUntilValid();
    HttpServletRequest request = request("admin1");
    Connection conn = m_service.getConnection(request);
    // A second call with the same request returns the same object; the service keeps the
    // connection in a request attribute until returnConnection.
    assertSame(conn, m_service.getConnection(request));
    assertEquals("admin1", query(conn, "select current_setting('em.user')"));
    assertTrue(query(conn, "select current_setting('application_name')").startsWith("OEM.DefaultPool /page"));
    conn.close();
    // close on a request-bound connection leaves it open; only returnConnection closes it and
    // removes the request attribute.
    assertFalse("close is overridden", conn.isClosed());
    ConnectionService.returnConnection(request);
    assertTrue(conn.isClosed());
    assertNull(request.getAttribute("oracle.sysman.eml.ConnectionService.connection"));
  }

  @Test
  public void viewConnectionLogsInAsTheViewUser() throws Exception
  {
    m_service.blockUntilValid();
    HttpServletRequest request = request("admin2");
    Connection conn = m_service.getViewConnection(request);
    // The view connection logs in as mgmt_view but still carries the request user in em.user.
    assertEquals("mgmt_view", query(conn, "select current_user"));
    assertEquals("admin2", query(conn, "select current_setting('em.user')"));
    ConnectionService.returnConnection(request);
    assertTrue(conn.isClosed());
  }

  @Test
  public void everyPoolServesConnections() throws Exception
  {
    m_service.blockUntilValid();
    Connection[] conns = new Connection[] {
      m_service.getPrivateConnectionWait(), m_service.getPrivateConnectionWait("jobowner"),
      m_service.getPrivateConnectionWaitn(), m_service.getPrivateConnectionNoWait(),
      m_service.getSystemConnection(), m_service.getPrivateConnection(request("admin3")) };
    // The expected em.user for each pool, in the order of conns: the named variants carry jobowner
    // or the request user admin3, and the others the default sysman.
    String[] users = new String[] { "sysman", "jobowner", "sysman", "sysman", "sysman", "admin3" };
    for (int i = 0; i < conns.length; i++)
    {
      assertEquals(users[i], query(conns[i], "select current_setting('em.user')"));
      conns[i].close();
    }
  }

  @Test
  public void failedContextGivesTheConnectionBack() throws Exception
  {
    m_service.blockUntilValid();
    String key = ConfigManager.readEmKeyFromFile(new File(m_config, "emkey.ora").getPath());
    FGAConnectionCache cache = new FGAConnectionCache("jdbc:oracle:thin:@" + Repository.descriptor(),
                                                      "sysman", "sysman", 1);
    cache.setCacheScheme(3);
    try
    {
      // The cache holds one connection, so the later successful call works only if this call with
      // the wrong key gave its connection back.
      cache.getFGAConnection("admin4", false, true, (key.charAt(0) == 'A' ? "B" : "A") + key.substring(1));
      fail("wrong key accepted");
    }
    catch (SQLException e)
    {
    }
    Connection conn = cache.getFGAConnection("admin4", false, true, key);
    assertEquals("admin4", query(conn, "select current_setting('em.user')"));
    conn.close();
    // checkLeakedConnections runs only after every connection handed out has been closed.
    cache.checkLeakedConnections();
  }

  @Test
  public void credentialsAreValidatedByLogin() throws Exception
  {
    m_service.validateCredential("sysman", "sysman", "normal");
    try
    {
      m_service.validateCredential("sysman", "wrong");
      fail("wrong password accepted");
    }
    catch (SQLException e)
    {
      // A wrong password surfaces as an SQLException with error code 1017.
      assertEquals(1017, e.getErrorCode());
    }
    // createConnection with a descriptor, user, password and a null last argument gives a
    // connection whose em.user is the login user.
    Connection conn = m_service.createConnection(Repository.descriptor(), "sysman", "sysman", null);
    assertEquals("sysman", query(conn, "select current_setting('em.user')"));
    conn.close();
    assertTrue(conn.isClosed());
  }

  @Test
  public void verificationReportsVersionModeAndKeyErrors() throws Exception
  {
    Connection conn = Repository.connect();
    Statement stmt = conn.createStatement();
    try
    {
      stmt.executeUpdate("update mgmt_versions set version = '9.0' where component_name = 'CORE'");
      conn.commit();
      assertEquals(ConnectionService.VRFY_UNSUPPORTED_REPOS_VER, m_service.verifyRepository());
      stmt.executeUpdate("update mgmt_versions set version = '10.2.0.1', component_mode = 'SYSAUX'");
      conn.commit();
      assertEquals(ConnectionService.VRFY_UNSUPPORTED_REPOS_MODE, m_service.verifyRepository());
    }
    finally
    {
      // Restores 10.2.0.1.0 in CENTRAL mode, the values with which verification succeeds, even
      // when an assertion above failed.
      stmt.executeUpdate("update mgmt_versions set version = '10.2.0.1.0', component_mode = 'CENTRAL'");
      conn.commit();
      conn.close();
    }
    assertEquals(ConnectionService.VRFY_SUCCESS, m_service.verifyRepository());
    String key = ConfigManager.readEmKeyFromFile(new File(m_config, "emkey.ora").getPath());
    // Flips the first character of the stored key, so verifyRepositoryEx must throw with
    // VRFY_EM_KEY_ERROR.
    ConfigManager.writeEmKeyToFile(new File(m_config, "emkey.ora").getPath(),
                                   (key.charAt(0) == 'A' ? "B" : "A") + key.substring(1));
    try
    {
      m_service.verifyRepositoryEx();
      fail("wrong emkey accepted");
    }
    catch (RepositoryVerificationException e)
    {
      assertEquals(ConnectionService.VRFY_EM_KEY_ERROR, e.getErrorCode());
    }
  }

  @Test
  public void fullNoWaitPoolIsBusyAndReleasedConnectionsComeBack() throws Exception
  {
    m_service.blockUntilValid();
    String key = ConfigManager.readEmKeyFromFile(new File(m_config, "emkey.ora").getPath());
    FGAConnectionCache cache = new FGAConnectionCache(Repository.descriptor(), "sysman",
      "sysman", 1, new NoE2EConnectionListener());
    cache.setCacheScheme(3);
    // The pool holds one connection and its listener applies only the session parameters; while
    // first holds that connection, the next request fails at once with the busy message.
    FGAConnection first = cache.getFGAConnection("sysman", false, true, key);
    OracleConnection pc = first._getPC();
    try
    {
      cache.getFGAConnection("sysman", false, true, key);
      fail("full pool served");
    }
    catch (SQLException e)
    {
      assertEquals("Server Busy, Unable to store request. Retry", e.getMessage());
    }
    first.close();
    FGAConnection second = cache.getFGAConnection("sysman", false, true, key);
    // After first is closed, the next request gets the same physical connection back, as _getPC
    // returning the same object shows.
    assertSame(pc, second._getPC());
    second.close();
    cache.checkLeakedConnections();
  }
}
