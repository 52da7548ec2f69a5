package oracle.sysman.util.cabo;

import oracle.cabo.servlet.BajaContext;
import oracle.sysman.util.servlet.ServletUtil;

/**
 * Helpers of the UI framework's request context.
 */
public class BajaUtil
{
  /** The path relative to the application, with its context path. */
  public static String getContextPath(BajaContext context, String relPath)
  {
    return ServletUtil.getServletContextPath(context.getServletRequest(), relPath);
  }
}
