/*
 * Stand-in for the UI framework's servlet, which renders the pages. For a page (the request's
 * path under its mapping, e.g. ecm/track/hc/compare/osGeneral) and its event (the parameter
 * "event", none on a plain display), it calls the handler bound by the init parameter
 * "<page>|<event>" = "<class>#<method>", then writes the page data the handler left in the
 * session ("dataHandlerResult<page>") as plain text, or the message of the error result. The
 * request of a user who has not logged in goes to the application's login adapter, and the
 * request's repository connection is given back at the end.
 */
package oracle.cabo.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cabo.servlet.event.EventResult;
import oracle.cabo.servlet.event.PageEvent;
import oracle.cabo.ui.data.DictionaryData;
import oracle.sysman.emSDK.sec.auth.EMBaseLoginAdapterImpl;
import oracle.sysman.emSDK.sec.auth.LoginUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;

public class EventServlet extends HttpServlet
{
  public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    doGet(request, response);
  }

  public void doGet(final HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    if (LoginUtil.getUserName(request) == null)
    {
      EMBaseLoginAdapterImpl.instance().logon(request, response);
      return;
    }
    Page page = new Page("ecm" + request.getPathInfo());
    String event = request.getParameter("event");
    String binding = getInitParameter(page.getName() + "|" + (event == null ? "" : event));
    if (binding == null)
    {
      response.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler for " + page.getName()
                         + " and event " + event);
      return;
    }
    HashMap params = new HashMap();
    for (Enumeration names = request.getParameterNames(); names.hasMoreElements(); )
    {
      String name = (String) names.nextElement();
      params.put(name, request.getParameter(name));
    }
    BajaContext context = new BajaContext()
    {
      public HttpServletRequest getServletRequest()
      {
        return request;
      }
    };
    EventResult result;
    try
    {
      Method handler = Class.forName(binding.substring(0, binding.indexOf('#'))).getMethod(
        binding.substring(binding.indexOf('#') + 1),
        new Class[] { BajaContext.class, Page.class, PageEvent.class });
      result = (EventResult) handler.invoke(null, new Object[] { context, page,
                                                                 event == null ? null : new PageEvent(params) });
    }
    catch (InvocationTargetException e)
    {
      throw new ServletException(e.getCause());
    }
    catch (Exception e)
    {
      throw new ServletException(e);
    }
    finally
    {
      if (getServletContext().getAttribute(ConnectionService.class.getName()) != null)
        ConnectionService.returnConnection(request);
    }
    response.setContentType("text/plain; charset=UTF-8");
    PrintWriter out = response.getWriter();
    if (result != null)
    {
      out.println("Error: " + result.getProperty("message"));
      out.println("Back: " + result.getProperty("previousPage"));
      return;
    }
    DictionaryData data = (DictionaryData) request.getSession().getAttribute(
      "dataHandlerResult" + page.getName());
    for (Iterator it = data.keySet().iterator(); it.hasNext(); )
    {
      Object key = it.next();
      out.println(key + ": " + data.selectValue((Object) null, key));
    }
  }
}
