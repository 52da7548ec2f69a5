/*
 * Tests EMLoginServlet through mocked servlet objects. One servlet instance and one repository
 * state are set up for the whole class, together with a repository login role em_test_plain that
 * is not a console administrator. Each post gets a fresh session, and the tests check where the
 * response redirects and what the session then holds; one GET test checks the language of the
 * login page.
 */
package oracle.sysman.emSDK.sec.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EMLoginServletTest
{
  private static ConnectionService s_connSvc;
  private static EMLoginServlet s_servlet;

  @BeforeClass
  public static void setUp() throws Exception
  {
    Repository.newState();
    ServletContext ctx = Repository.services();
    s_connSvc = (ConnectionService) ctx.getAttribute(ConnectionService.class.getName());
    s_servlet = new EMLoginServlet();
    s_servlet.init(Servlets.config(ctx));
    Connection conn = Repository.connect();
    // Dropping the role first lets setup run on a repository where an earlier run left the role
    // behind; the commit makes the role visible to the servlet's own connections.
    conn.createStatement().execute("DROP ROLE IF EXISTS em_test_plain");
    conn.createStatement().execute("CREATE ROLE em_test_plain LOGIN PASSWORD 'plainpw'");
    conn.commit();
    conn.close();
  }

  @AfterClass
  public static void tearDown()
  {
    // Shuts down the connection service that setUp took from the services context.
    s_connSvc.destroy();
  }

  /** Posts the login form; returns {session, redirect}. */
  private Object[] post(String user, String password) throws Exception
  {
    return post(user, password, new HashMap());
  }

  /** Posts the login form with further parameters (getParameter:name to value). */
  private Object[] post(String user, String password, Map params) throws Exception
  {
    // Keys follow the mock's method:argument form, so getParameter:userName answers
    // request.getParameter("userName"); the three form fields overwrite any entries of the same
    // name that the caller passed.
    params.put("getParameter:userName", user);
    params.put("getParameter:userPassword", password);
    params.put("getParameter:redirectURL", "/em/console/targets");
    params.put("getMethod", "POST");
    HttpSession session = Servlets.session(null);
    HttpServletResponse response = Servlets.response(new ByteArrayOutputStream());
    s_servlet.doPost(Servlets.request(session, params), response);
    // Servlets.recorded reads back the redirect location that the mocked response captured.
    return new Object[] { session, Servlets.recorded(response, "redirect") };
  }

  @Test
  public void administratorLogsIn() throws Exception
  {
    Object[] r = post("sysman", "sysman");
    // A successful login redirects to the absolute form of redirectURL and stores the user name in
    // the session.
    assertEquals("http://localhost:8080/em/console/targets", r[1]);
    assertEquals("sysman", LoginUtil.getUserName((HttpSession) r[0]));
  }

  @Test
  public void wrongPasswordReturnsToTheLoginPage() throws Exception
  {
    Object[] r = post("sysman", "wrong");
    HttpSession session = (HttpSession) r[0];
    assertEquals("/em/console/logon/logon", r[1]);
    assertNull(LoginUtil.getUserName(session));
    assertEquals("Invalid username and/or password.", session.getAttribute("EM_introStr"));
    // A failed login redirects to the logon page, keeps the typed user name for the form and
    // stores the error text, but logs no user in.
    assertEquals("sysman", session.getAttribute("EM_userNameStr"));
  }

  @Test
  public void formParametersDoNotReplaceTheSessionLogin() throws Exception
  {
    Map params = new HashMap();
    // The form also carries the session attribute names themselves; with a wrong password neither
    // may appear in the session, so request parameters cannot set the login.
    params.put("getParameter:" + LoginUtil.USER_NAME_ATTR, "sysman");
    params.put("getParameter:EM_requestType", "GET");
    Object[] r = post("sysman", "wrong", params);
    HttpSession session = (HttpSession) r[0];
    assertNull(LoginUtil.getUserName(session));
    assertNull(session.getAttribute("EM_requestType"));
  }

  @Test
  public void repositoryUserWhoIsNoAdministratorIsRefused() throws Exception
  {
    Object[] r = post("em_test_plain", "plainpw");
    HttpSession session = (HttpSession) r[0];
    assertEquals("/em/console/logon/logon", r[1]);
    assertNull(LoginUtil.getUserName(session));
    assertEquals("This user is not a valid console administrator.", session.getAttribute("EM_introStr"));
  }

  @Test
  public void loginPageIsInTheRequestLanguage() throws Exception
  {
    Map values = new HashMap();
    values.put("getLocale", Locale.KOREAN);
    HttpServletRequest request = Servlets.request(Servlets.session(null), values);
    s_servlet.doGet(request, Servlets.response(new ByteArrayOutputStream()));
    assertEquals("/WEB-INF/views/logon.jsp", Servlets.recorded(request, "forward"));
    // The Korean locale selects the Korean bundle text, while for French the test expects the
    // English text Login.
    assertEquals("로그인", ((ResourceBundle) request.getAttribute("loginBundle")).getString("LOGON"));
    values = new HashMap();
    values.put("getLocale", Locale.FRENCH);
    request = Servlets.request(Servlets.session(null), values);
    s_servlet.doGet(request, Servlets.response(new ByteArrayOutputStream()));
    assertEquals("Login", ((ResourceBundle) request.getAttribute("loginBundle")).getString("LOGON"));
  }
}
