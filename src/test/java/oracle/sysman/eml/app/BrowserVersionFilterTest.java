/*
 * BrowserVersionFilter is checked against a set of User-Agent strings. filter builds a new filter
 * for each call, starts it with a proxy FilterConfig, and runs it on a stub request carrying the
 * agent. It counts calls that reach the chain and returns the redirect the stub response recorded.
 * Tests pass a new session for each agent, or reuse one session to show that the check happens
 * once.
 */
package oracle.sysman.eml.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.test.Servlets;

import org.junit.Test;

public class BrowserVersionFilterTest
{
  /**
   * JUnit makes a new instance for each test method, so this count starts at zero in every test.
   */
  private int m_chained;

  /** Runs the filter for the agent in the session; returns the redirect, or null if it passed. */
  private String filter(HttpSession session, String agent) throws Exception
  {
    BrowserVersionFilter filter = new BrowserVersionFilter();
    final javax.servlet.ServletContext ctx = Servlets.context();
    // The proxy answers every FilterConfig call with the test context.
    filter.init((FilterConfig) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class[] { FilterConfig.class }, new InvocationHandler()
      {
        public Object invoke(Object proxy, Method method, Object[] args)
        {
          return ctx;
        }
      }));
    Map values = new HashMap();
    values.put("getHeader:User-Agent", agent);
    HttpServletRequest request = Servlets.request(session, values);
    HttpServletResponse response = Servlets.response(new ByteArrayOutputStream());
    filter.doFilter(request, response, new FilterChain()
    {
      public void doFilter(javax.servlet.ServletRequest req, javax.servlet.ServletResponse resp)
      {
        m_chained++;
      }
    });
    // Null when no redirect was recorded, meaning the request went on down the chain.
    return (String) Servlets.recorded(response, "redirect");
  }

  @Test
  public void currentBrowsersPass() throws Exception
  {
    // These include MSIE 6.0, Netscape 4.79 and Netscape 7.2, which still count as current.
    String[] agents = new String[] {
      "Mozilla/5.0 (X11; Linux x86_64; rv:120.0) Gecko/20100101 Firefox/120.0",
      "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
      "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1)",
      "Mozilla/4.79 [en] (X11; U; Linux 2.4.18 i686)",
      "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.7.2) Gecko/20040804 Netscape/7.2" };
    for (int i = 0; i < agents.length; i++)
      assertNull(agents[i], filter(Servlets.session(null), agents[i]));
    // The chain ran once for each agent that passed.
    assertEquals(agents.length, m_chained);
  }

  @Test
  public void oldBrowsersAreSentToTheIncompatiblePageOncePerSession() throws Exception
  {
    // MSIE 5.0, Netscape 4.7, Netscape 6.2, and a Gecko string with no product token are all
    // redirected.
    String[] agents = new String[] {
      "Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)",
      "Mozilla/4.7 [en] (WinNT; I)",
      "Mozilla/5.0 (Windows; U; Win98; en-US; Netscape6/6.2)",
      "Mozilla/5.0 (X11; U; Linux i686; rv:1.2.1) Gecko/20021130" };
    for (int i = 0; i < agents.length; i++)
      assertEquals(agents[i], "/em/console/logon/sdk/incompatible",
                   filter(Servlets.session(null), agents[i]));
    // A redirected request never reaches the chain.
    assertEquals(0, m_chained);
    HttpSession session = Servlets.session(null);
    filter(session, agents[0]);
    // In the same session the second request with the old agent passes, so the session remembers
    // that the redirect was already given.
    assertNull("checked once per session", filter(session, agents[0]));
    // Only that second request reached the chain.
    assertEquals(1, m_chained);
  }
}
