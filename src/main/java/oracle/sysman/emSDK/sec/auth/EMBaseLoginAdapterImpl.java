package oracle.sysman.emSDK.sec.auth;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.eml.SDKUIMsg;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.util.jdk.NLSUtil;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.jdk.HostNameResolution;

import org.apache.log4j.Category;

/**
 * The console's login servlet: the login page, the URLs around it, and the record of the
 * logged-in user. The servlet instance is the application's login adapter.
 */
public abstract class EMBaseLoginAdapterImpl extends HttpServlet
{
  protected static final Category s_log = Category.getInstance(EMBaseLoginAdapterImpl.class.getName());

  /** Configuration flag: redirect the login page to the canonical host name. */
  public static final String REDIRECT_TO_CANONICAL_URL = "oracle.sysman.emSDK.sec.redirectToCanonicalUrl";
  /** Configuration flag: single sign-on is on. */
  public static final String OSSO_ENABLED = "oracle.sysman.emSDK.sec.ossoEnabled";

  private static final String LOGON_VIEW = "/WEB-INF/views/logon.jsp";

  private static EMBaseLoginAdapterImpl s_instance;

  private ServletContext m_appContext;

  public void init(ServletConfig config) throws ServletException
  {
    super.init(config);
    m_appContext = config.getServletContext();
    s_instance = this;
  }

  /** The login adapter of the application. */
  public static EMBaseLoginAdapterImpl instance()
  {
    return s_instance;
  }

  public ServletContext getAppServletContext()
  {
    return m_appContext;
  }

  /** The console page a user goes to after login when no other is asked for. */
  public String getHomeUrl(HttpServletRequest request) throws IOException
  {
    return EMServletUtil.getConsoleServletPath(m_appContext) + "/aboutApplication";
  }

  /** The URL of the login page. */
  public String getLoginUrl(HttpServletRequest request)
  {
    return EMServletUtil.getConsoleServletPath(m_appContext) + "/logon/logon";
  }

  /** The full URL of the request, with its query. */
  public String getURLString(HttpServletRequest request)
  {
    String query = request.getQueryString();
    return request.getRequestURL() + (query == null ? "" : "?" + query);
  }

  /** The path of the request, with its query. */
  public String getURIString(HttpServletRequest request)
  {
    String query = request.getQueryString();
    return request.getRequestURI() + (query == null ? "" : "?" + query);
  }

  /** scheme://host[:port] of the request; the host is the canonical one when so configured. */
  public String getUrlPrefix(HttpServletRequest request) throws IOException
  {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    String host = redirectToCanonicalUrl() ? HostNameResolution.GetCanonicalHostName()
                                           : request.getServerName();
    boolean defaultPort = (port == 80 && scheme.equals("http"))
                          || (port == 443 && scheme.equals("https"));
    return scheme + "://" + host + (defaultPort ? "" : ":" + port);
  }

  public boolean redirectToCanonicalUrl()
  {
    return getFlag(REDIRECT_TO_CANONICAL_URL);
  }

  public boolean isOssoEnabled()
  {
    return getFlag(OSSO_ENABLED);
  }

  private boolean getFlag(String name)
  {
    ConfigManager cm = ConfigManager.getInstance(m_appContext);
    return cm != null && cm.getBooleanProperty(name, Boolean.FALSE).booleanValue();
  }

  /**
   * Records the authenticated user in the session, if the user is a console administrator.
   */
  public void setUserInfo(HttpServletRequest request, String user) throws InvalidEMUserException
  {
    ConnectionService connSvc = (ConnectionService) ServiceUtil.getService(
      m_appContext, ConnectionService.class.getName());
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = connSvc.getPrivateConnection();
      stmt = conn.prepareStatement("SELECT 1 FROM mgmt_console_admins WHERE user_name = ?");
      stmt.setString(1, user);
      rs = stmt.executeQuery();
      if (!rs.next())
        throw new InvalidEMUserException(user + " is not a console administrator");
    }
    catch (SQLException e)
    {
      throw new IllegalStateException("Could not check the user: " + e.getMessage());
    }
    finally
    {
      JDBCUtil.close(conn, stmt, rs);
    }
    request.getSession().setAttribute(LoginUtil.USER_NAME_ATTR, user);
  }

  /**
   * Sends a request for a page that needs a login to the login page, through doLogon.
   */
  public void logon(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    doLogon(request, response);
  }

  /** Records the request to come back to after login and redirects to the login page. */
  protected abstract void doLogon(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;

  /**
   * Shows the login page in the request's language.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    request.setAttribute("loginBundle", NLSUtil.getBundle(SDKUIMsg.class.getName(), request));
    request.setAttribute("loginUrl", getLoginUrl(request));
    request.getRequestDispatcher(LOGON_VIEW).forward(request, response);
  }
}
