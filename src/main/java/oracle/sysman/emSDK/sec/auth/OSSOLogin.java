package oracle.sysman.emSDK.sec.auth;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.sysman.emSDK.conf.ConfigManager;

/**
 * Single sign-on settings of a console login: whether the logon password is kept for other
 * applications, and the mark of a direct login while single sign-on is on.
 */
public class OSSOLogin
{
  /** Configuration flag: keep the logon password in the session. */
  public static final String REUSE_LOGON_PASSWORD = "oracle.sysman.emSDK.sec.reuseLogonPassword";
  /** Session attribute holding the logon password. */
  public static final String LOGON_PASSWORD_ATTR = "oracle.sysman.emSDK.sec.auth.logonPassword";
  /** Session attribute marking a direct login. */
  public static final String BACKDOOR_LOGIN_ATTR = "oracle.sysman.emSDK.sec.auth.backdoorLogin";

  public static boolean isReuseLogonPassword(ServletContext ctx)
  {
    ConfigManager cm = ConfigManager.getInstance(ctx);
    return cm != null && cm.getBooleanProperty(REUSE_LOGON_PASSWORD, Boolean.FALSE).booleanValue();
  }

  public static void setLogonPassword(HttpSession session, String password)
  {
    session.setAttribute(LOGON_PASSWORD_ATTR, password);
  }

  public static void setBackdoorLogin(HttpServletRequest request)
  {
    request.getSession().setAttribute(BACKDOOR_LOGIN_ATTR, Boolean.TRUE);
  }
}
