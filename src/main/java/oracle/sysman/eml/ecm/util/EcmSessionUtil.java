package oracle.sysman.eml.ecm.util;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.Page;

/**
 * Navigation state of the configuration pages.
 */
public class EcmSessionUtil
{
  /**
   * The page to go back to from this one: the one the browser came from, or the console's
   * home page.
   */
  public static String getPreviousPage(BajaContext context, Page page)
  {
    HttpServletRequest request = context.getServletRequest();
    String referer = request.getHeader("Referer");
    if (referer != null)
      return referer;
    return request.getContextPath() + "/console/aboutApplication";
  }
}
