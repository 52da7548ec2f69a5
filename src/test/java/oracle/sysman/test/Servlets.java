/*
 * Builds dynamic-proxy fakes of a servlet context, session, request, config and response for
 * tests, each proxy backed by its own Servlets handler. The factory methods fill the handler's
 * values map with canned results, keyed by method name or by "name:argument" for one-argument
 * lookups such as getInitParameter:a. invoke answers calls from that map and keeps attributes in a
 * separate map. It writes calls such as sendError, setHeader, sendRedirect and dispatcher forwards
 * back into the values map, where recorded() reads them.
 */
package oracle.sysman.test;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Test support: servlet context, session and request objects that keep attributes in maps.
 */
public class Servlets implements InvocationHandler
{
  private Map m_attributes = new HashMap();
  /**
   * Canned results and recorded calls share this map; for a request it is the caller's own map,
   * not a copy.
   */
  private Map m_values;

  private Servlets(Map values)
  {
    m_values = values;
  }

  public static ServletContext context()
  {
    Map values = new HashMap();
    values.put("getContextPath", "/em");
    return (ServletContext) create(ServletContext.class, values);
  }

  public static HttpSession session(String user)
  {
    return session(user, null);
  }

  public static HttpSession session(String user, ServletContext ctx)
  {
    Map values = new HashMap();
    values.put("getServletContext", ctx);
    values.put("getId", "session-" + System.nanoTime());
    HttpSession session = (HttpSession) create(HttpSession.class, values);
    // Goes through invoke's setAttribute branch, so the user name lives in m_attributes and
    // getAttribute returns it.
    session.setAttribute("oracle.sysman.emSDK.sec.auth.userName", user);
    return session;
  }

  /** A request of the session; values maps method names (getPathInfo, getParameter:x) to results. */
  public static HttpServletRequest request(HttpSession session, Map values)
  {
    // Fills the caller's map in place, so the caller can read recorded redirects and forwards
    // there too; only getLocale may be preset, while scheme, server name and port overwrite given
    // values.
    values.put("getSession", session);
    if (!values.containsKey("getLocale"))
      values.put("getLocale", java.util.Locale.ENGLISH);
    values.put("getScheme", "http");
    values.put("getServerName", "localhost");
    values.put("getServerPort", Integer.valueOf(8080));
    return (HttpServletRequest) create(HttpServletRequest.class, values);
  }

  /** A servlet config of the context with init parameters {name, value, ...}. */
  public static ServletConfig config(ServletContext ctx, String[] initParams)
  {
    Map values = new HashMap();
    // Pairs are read two at a time: {"a", "1"} maps getInitParameter:a to "1", which invoke finds
    // through its name:argument lookup.
    for (int i = 0; i < initParams.length; i += 2)
      values.put("getInitParameter:" + initParams[i], initParams[i + 1]);
    values.put("getServletContext", ctx);
    return (ServletConfig) create(ServletConfig.class, values);
  }

  public static ServletConfig config(ServletContext ctx)
  {
    Map values = new HashMap();
    values.put("getServletContext", ctx);
    return (ServletConfig) create(ServletConfig.class, values);
  }

  /** A response whose body goes to the stream. */
  public static HttpServletResponse response(final ByteArrayOutputStream body)
  {
    Map values = new HashMap();
    values.put("getOutputStream", new ServletOutputStream()
    {
      public void write(int b)
      {
        body.write(b);
      }

      public boolean isReady()
      {
        return true;
      }

      public void setWriteListener(WriteListener listener)
      {
      }
    });
    // Autoflush acts on println only, so text from print stays buffered until a flush; the stream
    // and the writer both write into body.
    values.put("getWriter", new PrintWriter(body, true));
    return (HttpServletResponse) create(HttpServletResponse.class, values);
  }

  private static Object create(Class type, Map values)
  {
    return Proxy.newProxyInstance(Servlets.class.getClassLoader(), new Class[] { type },
                                  new Servlets(values));
  }

  /** What a request or response recorded: "redirect", "forward" or "chain". */
  public static Object recorded(Object proxy, String what)
  {
    return ((Servlets) Proxy.getInvocationHandler(proxy)).m_values.get(what);
  }

  public Object invoke(Object proxy, Method method, Object[] args)
  {
    String name = method.getName();
    // sendError(404, "x") stores "404 x" under "error"; these branches return the previous value,
    // which is ignored for void methods.
    if (name.equals("sendError"))
      return m_values.put("error", args[0] + " " + args[1]);
    // setHeader("A", "b") stores "setHeader:A" = "b"; setContentType("text/plain") stores
    // "setContentType:text/plain" = "text/plain".
    if (name.equals("setHeader") || name.equals("setContentType"))
      return m_values.put(name + ":" + args[0], args[args.length - 1]);
    if (name.equals("sendRedirect"))
      return m_values.put("redirect", args[0]);
    if (name.startsWith("encode"))
      return args[0];
    if (name.equals("getParameterNames"))
    {
      java.util.Vector names = new java.util.Vector();
      java.util.Iterator it = m_values.keySet().iterator();
      while (it.hasNext())
      {
        String key = (String) it.next();
        if (key.startsWith("getParameter:"))
          names.add(key.substring("getParameter:".length()));
      }
      return names.elements();
    }
    if (name.equals("getRequestDispatcher"))
    {
      final Map values = m_values;
      final Object path = args[0];
      // Any call on the dispatcher, forward or include, records the path under "forward" in the
      // request's values.
      return Proxy.newProxyInstance(Servlets.class.getClassLoader(),
        new Class[] { javax.servlet.RequestDispatcher.class }, new InvocationHandler()
        {
          public Object invoke(Object dispatcher, Method forward, Object[] forwardArgs)
          {
            return values.put("forward", path);
          }
        });
    }
    if (name.equals("getAttribute"))
      return m_attributes.get(args[0]);
    if (name.equals("setAttribute"))
      return m_attributes.put(args[0], args[1]);
    if (name.equals("removeAttribute"))
      return m_attributes.remove(args[0]);
    if (name.equals("getAttributeNames"))
      return Collections.enumeration(m_attributes.keySet());
    // A proxy equals only itself and hashes by identity.
    if (name.equals("hashCode"))
      return Integer.valueOf(System.identityHashCode(proxy));
    if (name.equals("equals"))
      return Boolean.valueOf(proxy == args[0]);
    // getParameter("x") finds "getParameter:x" here; without that key it falls back to the plain
    // method name.
    if (args != null && args.length == 1 && m_values.containsKey(name + ":" + args[0]))
      return m_values.get(name + ":" + args[0]);
    Object value = m_values.get(name);
    // Unmapped boolean and int methods give false and 0, because a proxy cannot return null for a
    // primitive.
    if (value == null && method.getReturnType() == boolean.class)
      return Boolean.FALSE;
    if (value == null && method.getReturnType() == int.class)
      return Integer.valueOf(0);
    return value;
  }
}
