/*
 * Stand-in for the UI framework's request context, given to event handlers.
 */
package oracle.cabo.servlet;

import javax.servlet.http.HttpServletRequest;

public interface BajaContext
{
  HttpServletRequest getServletRequest();
}
