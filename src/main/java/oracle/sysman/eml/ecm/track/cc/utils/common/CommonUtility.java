package oracle.sysman.eml.ecm.track.cc.utils.common;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.BajaContext;
import oracle.sysman.eml.ecm.resources.HCResourceBundle;
import oracle.sysman.emSDK.util.jdk.NLSUtil;

/**
 * Helpers shared by the configuration pages.
 */
public class CommonUtility
{
  /** Keeps the value in the request's session. */
  public static void setSessionData(BajaContext context, String key, Object value)
  {
    context.getServletRequest().getSession().setAttribute(key, value);
  }

  /**
   * The display name of an OS component type in the request's language, or the type itself.
   */
  public static String getTypeFromBundle(String type, HttpServletRequest request)
  {
    java.util.ResourceBundle bundle = NLSUtil.getBundle(HCResourceBundle.class.getName(), request);
    return bundle.containsKey(type.toUpperCase()) ? bundle.getString(type.toUpperCase()) : type;
  }
}
