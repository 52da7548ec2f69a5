package oracle.sysman.emSDK.sec.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The logged-in console user, kept in the HTTP session.
 */
public class LoginUtil
{
  /** Session attribute holding the user name. */
  public static final String USER_NAME_ATTR = "oracle.sysman.emSDK.sec.auth.userName";
  /** Session attribute holding the logon role. */
  public static final String LOGON_ROLE_ATTR = "oracle.sysman.emSDK.sec.auth.logonRole";

  public static String getUserName(HttpSession session)
  {
    return session == null ? null : (String) session.getAttribute(USER_NAME_ATTR);
  }

  public static String getUserName(HttpServletRequest request)
  {
    return getUserName(request.getSession(false));
  }

  /**
   * The tracing client id of the request: its user, or else its session id.
   */
  public static String getClientId(HttpServletRequest request)
  {
    HttpSession session = request.getSession(false);
    String user = getUserName(session);
    if (user != null)
      return user;
    return session == null ? "" : session.getId();
  }

  public static void setLogonRole(HttpSession session, String role)
  {
    session.setAttribute(LOGON_ROLE_ATTR, role);
  }
}
