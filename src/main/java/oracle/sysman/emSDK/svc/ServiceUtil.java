package oracle.sysman.emSDK.svc;

import javax.servlet.ServletContext;

/**
 * Finds the application's services, kept in the ServletContext under their class names.
 */
public class ServiceUtil
{
  /**
   * The service registered under the class name, or null.
   */
  public static Object getService(ServletContext ctx, String className)
  {
    return ctx.getAttribute(className);
  }
}
