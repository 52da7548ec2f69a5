/*
 * Tests the console's page, redirect and image servlets with mocked requests and a ConfigManager
 * placed in the context. about() runs the About page controller in a chosen console mode, set
 * through a system property that tearDown clears, and returns the request whose attributes the
 * page would show. redirect() feeds parameters to RedirectServlet and returns its redirect
 * location or error text. The chart test reads the written PNG back to check its size.
 */
package oracle.sysman.emSDK.svlt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.cabo.ui.data.DataObjectList;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.img.ImageFactoryManager;
import oracle.sysman.eml.app.AboutApplication;
import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ConsolePagesTest
{
  private ServletContext m_ctx;

  @Before
  public void setUp() throws Exception
  {
    Repository.newState();
    m_ctx = Servlets.context();
    ConfigManager cm = new ConfigManager();
    cm.init(m_ctx);
    m_ctx.setAttribute(ConfigManager.class.getName(), cm);
  }

  @After
  public void tearDown()
  {
    // Cleared after every test because about() sets the mode as a system property, which would
    // otherwise affect later tests in the same JVM.
    System.clearProperty("oracle.sysman.emSDK.svlt.ConsoleMode");
  }

  /** The About page's request after the page servlet ran it in the mode. */
  private HttpServletRequest about(String mode) throws Exception
  {
    // A null mode leaves the property unset, which the tests treat as enterprise mode.
    if (mode != null)
      System.setProperty("oracle.sysman.emSDK.svlt.ConsoleMode", mode);
    PageServlet servlet = new PageServlet();
    // Init parameters come as name, value pairs: the handler class and the view that the request
    // must be forwarded to.
    servlet.init(Servlets.config(m_ctx, new String[] {
      "handler", "oracle.sysman.eml.app.AboutApplicationController", "view", "/about.jsp" }));
    Map values = new HashMap();
    values.put("getServletPath", "/console/aboutApplication");
    HttpServletRequest request = Servlets.request(null, values);
    servlet.doGet(request, Servlets.response(new ByteArrayOutputStream()));
    // Checking the forward makes sure the attributes read afterwards are the ones the controller
    // set.
    assertEquals("/about.jsp", Servlets.recorded(request, "forward"));
    return request;
  }

  private static String[] list(DataObjectList list, String key)
  {
    String[] values = new String[list.getLength()];
    // selectValue with a null context reads the named key of each item, giving one string per row.
    for (int i = 0; i < values.length; i++)
      values[i] = (String) list.getItem(i).selectValue(null, key);
    return values;
  }

  @Test
  public void aboutPageInEnterpriseMode() throws Exception
  {
    HttpServletRequest request = about(null);
    assertEquals("About Console", request.getAttribute("header"));
    assertEquals("10.2.0.1.0", request.getAttribute("productVersionText"));
    assertEquals("Supported Target Databases", request.getAttribute("dbLabel"));
    assertTrue(request.getAttribute("copyrightText").toString().startsWith("Copyright"));
    assertTrue(request.getAttribute("otnText").toString().indexOf("centrally manage") > 0);
    AboutApplication about = (AboutApplication) request.getAttribute("aboutApplication");
    // In enterprise mode four supported database versions are listed in this order, along with
    // four application server versions.
    assertArrayEquals(new String[] { "10.1.0.x", "9.2.0.4", "9.0.1.4", "8.1.7.4" },
                      list(about.getSupportedDBList(), "dbVersionText"));
    assertEquals(4, about.getSupportedIASList().getLength());
  }

  @Test
  public void aboutPageShowsTheBranchOfEachMode() throws Exception
  {
    HttpServletRequest request = about("dbconsole");
    // dbconsole mode shows its own version, no application server label, one database and no
    // application server entries.
    assertEquals("10.1.0.5.0", request.getAttribute("productVersionText"));
    assertNull(request.getAttribute("iasLabel"));
    AboutApplication about = (AboutApplication) request.getAttribute("aboutApplication");
    assertEquals(1, about.getSupportedDBList().getLength());
    assertEquals(0, about.getSupportedIASList().getLength());

    request = about("standalone");
    assertEquals("10.1.0.5", request.getAttribute("productVersionText"));

    request = about("singleNode");
    assertEquals("9.0.4.0", request.getAttribute("productVersionText"));
    assertEquals("Application Server Control", request.getAttribute("productLabel"));
    assertNull(request.getAttribute("dbLabel"));
    about = (AboutApplication) request.getAttribute("aboutApplication");
    assertArrayEquals(new String[] { "9.0.4.0" }, list(about.getSupportedIASList(), "iasVersionText"));
  }

  /** Runs the redirect servlet; returns the redirect or the error. */
  private String redirect(Map params) throws Exception
  {
    RedirectServlet servlet = new RedirectServlet();
    servlet.init(Servlets.config(m_ctx));
    Map values = new HashMap();
    Map parameterMap = new HashMap();
    java.util.Iterator it = params.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry e = (Map.Entry) it.next();
      String[] value = (String[]) e.getValue();
      parameterMap.put(e.getKey(), value);
      // Each parameter goes into getParameterMap with all its values and into getParameter with
      // its first value, or null for an empty array, so the servlet sees the same data through
      // either call.
      values.put("getParameter:" + e.getKey(), value.length == 0 ? null : value[0]);
    }
    values.put("getParameterMap", parameterMap);
    HttpServletResponse response = Servlets.response(new ByteArrayOutputStream());
    servlet.doPost(Servlets.request(null, values), response);
    String location = (String) Servlets.recorded(response, "redirect");
    // Falls back to the recorded error when no redirect was made.
    return location != null ? location : (String) Servlets.recorded(response, "error");
  }

  @Test
  public void redirectRenamesTargetParametersAndReportsMissingOnes() throws Exception
  {
    Map params = new HashMap();
    params.put("pageType", new String[] { "TARGET_HOMEPAGE" });
    params.put("targetType", new String[] { "host" });
    params.put("targetName", new String[] { "h1" });
    params.put("encoded", new String[] { "true" });
    String url = redirect(params);
    assertTrue(url, url.startsWith("/em/console/aboutApplication?"));
    // For a target home page, targetType and targetName come out renamed as type and target, and
    // the encoded flag is dropped.
    assertTrue(url, url.indexOf("type=host") > 0 && url.indexOf("target=h1") > 0);
    assertTrue(url, url.indexOf("encoded") < 0 && url.indexOf("targetName") < 0);

    params.remove("targetType");
    // Each missing or invalid parameter gives its own 404 text; ABOUT_APPLICATION needs no
    // targetType and passes only target=h1 on.
    assertEquals("404 Invalid URL: missing targetType", redirect(params));
    params.put("pageType", new String[] { "ABOUT_APPLICATION" });
    assertEquals("/em/console/aboutApplication?target=h1", redirect(params));
    params.put("pageType", new String[] { "NO_SUCH_PAGE" });
    assertEquals("404 Invalid URL: invalid pageType", redirect(params));
    params.remove("pageType");
    assertEquals("404 Invalid URL: missing pageType.", redirect(params));
  }

  @Test
  public void chartImageIsWrittenWhole() throws Exception
  {
    ImageFactoryManager images = new ImageFactoryManager();
    images.init(m_ctx);
    m_ctx.setAttribute(ImageFactoryManager.class.getName(), images);
    ImageServlet servlet = new ImageServlet();
    servlet.init(Servlets.config(m_ctx));
    StringBuffer values = new StringBuffer("7");
    for (int i = 1; i < 300; i++)
      values.append(',').append((i * 7919) % 101);
    Map params = new HashMap();
    params.put("getPathInfo", "/chart");
    params.put("getParameter:values", values.toString());
    params.put("getParameter:width", "1200");
    params.put("getParameter:height", "500");
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    HttpServletResponse response = Servlets.response(body);
    servlet.doGet(Servlets.request(null, params), response);
    assertEquals("image/png", Servlets.recorded(response, "setContentType:image/png"));
    // The body must be larger than OUTPUT_BLOCK_SIZE so that writing in several blocks is
    // exercised, and decoding it checks that the 1200 by 500 image arrived whole.
    assertTrue("more than one block: " + body.size(), body.size() > ImageServlet.OUTPUT_BLOCK_SIZE);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(body.toByteArray()));
    assertEquals(1200, image.getWidth());
    assertEquals(500, image.getHeight());

    // The path /pie has no image factory, so the request must fail with a ServletException.
    params.put("getPathInfo", "/pie");
    try
    {
      servlet.doGet(Servlets.request(null, params), Servlets.response(new ByteArrayOutputStream()));
      fail("unknown factory served");
    }
    catch (ServletException e)
    {
      assertEquals("No image factory found", e.getMessage());
    }
  }
}
