package oracle.sysman.emSDK.svlt;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a console page: runs the page handler named by the init parameter "handler" and
 * forwards to what it returns; the init parameter "view" is the page's view.
 */
public class PageServlet extends HttpServlet
{
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    PageHandler handler;
    try
    {
      handler = (PageHandler) Class.forName(getInitParameter("handler")).newInstance();
    }
    catch (Exception e)
    {
      throw new ServletException("No page handler: " + e);
    }
    PageForward forward = handler.prepareData(
      new PageInfo(getServletContext(), request, getInitParameter("view")));
    request.getRequestDispatcher(forward.getPath()).forward(request, response);
  }

  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    doGet(request, response);
  }
}
