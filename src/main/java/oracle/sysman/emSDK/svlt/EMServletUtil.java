package oracle.sysman.emSDK.svlt;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.conf.ConfigManager;

/**
 * The console's mode and paths. The mode is the system property
 * oracle.sysman.emSDK.svlt.ConsoleMode, else the same property in the configuration:
 * "singleNode", "standalone" (DB standalone), "dbconsole" (embedded DB console), and
 * enterprise for anything else.
 */
public class EMServletUtil
{
  private static final String CONSOLE_MODE = "oracle.sysman.emSDK.svlt.ConsoleMode";
  private static final String CONSOLE_SERVLET_PATH = "/console";

  private static String getConsoleMode(ServletContext ctx)
  {
    String mode = System.getProperty(CONSOLE_MODE);
    if (mode == null && ctx != null && ConfigManager.getInstance(ctx) != null)
      mode = ConfigManager.getInstance(ctx).getProperty(CONSOLE_MODE);
    return mode == null ? "" : mode;
  }

  public static boolean isSingleNodeMode(ServletContext ctx)
  {
    return getConsoleMode(ctx).equalsIgnoreCase("singleNode");
  }

  public static boolean isDBStandaloneMode(ServletContext ctx)
  {
    return getConsoleMode(ctx).equalsIgnoreCase("standalone");
  }

  public static boolean isEmbeddedDBConsoleMode(ServletContext ctx)
  {
    return getConsoleMode(ctx).equalsIgnoreCase("dbconsole");
  }

  public static boolean isEnterpriseMode(ServletContext ctx)
  {
    return !isSingleNodeMode(ctx) && !isDBStandaloneMode(ctx) && !isEmbeddedDBConsoleMode(ctx);
  }

  /**
   * Whether the request is for the PDA console, served under /em2go.
   */
  public static boolean isEm2goApp(HttpServletRequest request)
  {
    return request.getServletPath().startsWith("/em2go");
  }

  /**
   * The path of the console pages, with the context path.
   */
  public static String getConsoleServletPath(ServletContext ctx)
  {
    return ctx.getContextPath() + CONSOLE_SERVLET_PATH;
  }
}
