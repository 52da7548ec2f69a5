package oracle.sysman.util.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * Paths of the web application.
 */
public class ServletUtil
{
  /** The path relative to the application, with its context path. */
  public static String getServletContextPath(HttpServletRequest request, String relPath)
  {
    return request.getContextPath() + "/" + relPath;
  }
}
