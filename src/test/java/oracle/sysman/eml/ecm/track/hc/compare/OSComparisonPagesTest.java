/*
 * Drives the OS comparison pages of a seeded comparison through an EventServlet whose
 * page-and-event keys are mapped to handler methods. It checks substrings of the rendered text,
 * the redirect taken when a page is asked for before login, the error page for an unknown
 * comparison, and the text and image chosen for each comparison result. The state directory,
 * services and servlet are built once for the class and shared by all tests, and the connection
 * service is destroyed after the last one. page() builds each request from a map of accessor
 * answers, in a session for the named user.
 */
package oracle.sysman.eml.ecm.track.hc.compare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.EventServlet;
import oracle.sysman.emSDK.sec.auth.EMLoginServlet;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.eml.ecm.track.compare.SnapshotComparisonUtil;
import oracle.sysman.test.Repository;
import oracle.sysman.test.Servlets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OS comparison pages of the seeded comparison, through the UI framework stand-in.
 */
public class OSComparisonPagesTest
{
  /**
   * Comparison id of the seeded comparison that the page tests open.
   */
  private static final String GUID = "0123456789abcdef0123456789abcdef";
  private static final String PAGE_URL = "http://localhost:8080/em/console/ecm/track/hc/compare/osGeneral";
  /**
   * Handler prefix: the handler class name followed by '#'. The servlet configuration appends a
   * method name to it.
   */
  private static final String HANDLER = OSComparisonDetailsEventHandler.class.getName() + "#";
  private static ServletContext s_ctx;
  private static ConnectionService s_connSvc;
  private static EventServlet s_servlet;

  @BeforeClass
  public static void start() throws Exception
  {
    Repository.newState();
    s_ctx = Repository.services();
    s_connSvc = (ConnectionService) s_ctx.getAttribute(ConnectionService.class.getName());
    s_servlet = new EventServlet();
    // The array alternates keys and values. Each key is a page path, then '|', then an event name,
    // which is left empty for the page's default event. Each value is the handler prefix with the
    // method that serves that key.
    s_servlet.init(Servlets.config(s_ctx, new String[] {
      "ecm/track/hc/compare/osGeneral|", HANDLER + "showOSComparisonDetails",
      "ecm/track/hc/compare/osFileSystems|showOSComparisonStaticTabDetails",
      HANDLER + "showOSComparisonFileSystemsDetails",
      "ecm/track/hc/compare/osComponents|showOSComparisonComponentsSubTabDetails",
      HANDLER + "showOSComparisonComponentsSubTabDetails" }));
  }

  @AfterClass
  public static void stop()
  {
    s_connSvc.destroy();
  }

  /** The page's text for the parameters {name, value, ...}. */
  private static String page(String page, String[] params) throws Exception
  {
    // Each key names a request accessor, with its argument after a colon for getParameter and
    // getHeader, and maps to the answer that accessor gives.
    Map values = new HashMap();
    values.put("getPathInfo", "/track/hc/compare/" + page);
    values.put("getContextPath", "/em");
    // The Referer header is what the error page offers as its back link, as
    // unknownComparisonShowsTheErrorWithItsBackLink checks.
    values.put("getHeader:Referer", "/em/console/previous");
    // params holds name and value pairs, so its length must be even; an odd length reads past the
    // end and throws.
    for (int i = 0; i < params.length; i += 2)
      values.put("getParameter:" + params[i], params[i + 1]);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    s_servlet.doGet(Servlets.request(Servlets.session("sysman", s_ctx), values),
                    Servlets.response(body));
    return body.toString("UTF-8");
  }

  private static void assertShows(String text, String[] parts)
  {
    // The failure message carries the whole page, so a missing part can be seen in context.
    for (int i = 0; i < parts.length; i++)
      assertTrue(parts[i] + " in\n" + text, text.indexOf(parts[i]) >= 0);
  }

  @Test
  public void detailsPageShowsSummaryGeneralInformationAndProperties() throws Exception
  {
    assertShows(page("osGeneral", new String[] { "comparisonGUID", GUID }), new String[] {
      "firstCompareTarget: host1.example.com", "lhsOS: Linux 6.1 x86_64",
      "notFoundInLhs (Only on host2.example.com), notFoundInRhs (Only on host1.example.com)",
      "{columnName=Operating System Properties, different=2, notFoundInLhs=0, notFoundInRhs=1}",
      "{lhs=Linux 6.1, result=Different,", "name=kernel.shmmax, result=Different",
      "result=Only on host1.example.com", "* General ->", "&osComponentType=Patch&selectedTabIndex=3" });
  }

  @Test
  public void fileSystemsTabShowsItsTableSelected() throws Exception
  {
    assertShows(page("osFileSystems", new String[] { "comparisonGUID", GUID, "event",
      "showOSComparisonStaticTabDetails", "selectedTabIndex", "1" }), new String[] {
      "mount_options=1) rw,relatime<br>2) rw,noatime", "resource_name=tmpfs, result=Only on host2",
      "* File Systems ->" });
  }

  @Test
  public void componentTabsShowPackagesAndPatches() throws Exception
  {
    String[] params = new String[] { "comparisonGUID", GUID, "event",
      "showOSComparisonComponentsSubTabDetails", "osComponentType", "Package", "selectedTabIndex", "2" };
    assertShows(page("osComponents", params), new String[] {
      "{lhs=3.0.11, name=openssl, rhs=1.1.1w}", "onlyOnLHS: gcc 12.2", "onlyOnRHS: perl 5.36",
      "isComponentTypePatchOrEquivalentFlag: false", "* Package ->" });
    // Reuses the array for the Patch tab: index 5 is the osComponentType value and index 7 the
    // selectedTabIndex value, so Package on tab 2 becomes Patch on tab 3.
    params[5] = "Patch";
    params[7] = "3";
    assertShows(page("osComponents", params), new String[] {
      "onlyOnLHS: CVE-2026-0001", "onlyOnRHS: CVE-2026-0002",
      "isComponentTypePatchOrEquivalentFlag: true", "* Patch ->" });
  }

  @Test
  public void pageAskedForBeforeLoginFollowsTheLoginUnlessItWasPosted() throws Exception
  {
    EMLoginServlet login = new EMLoginServlet();
    login.init(Servlets.config(s_ctx));
    // A page first asked for with GET is returned to after login, query string included. One asked
    // for with POST is not, and login goes to the about page instead.
    assertEquals(PAGE_URL + "?comparisonGUID=" + GUID, afterLogin(login, "GET"));
    assertEquals("http://localhost:8080/em/console/aboutApplication", afterLogin(login, "POST"));
  }

  /** Where the login form sends a user who first asked for the page with the method. */
  private static Object afterLogin(EMLoginServlet login, String method) throws Exception
  {
    // The session has no user, so the page servlet redirects to the logon page. The same session
    // object is then passed into the login post.
    HttpSession session = Servlets.session(null, s_ctx);
    Map values = new HashMap();
    values.put("getMethod", method);
    values.put("getRequestURL", new StringBuffer(PAGE_URL));
    values.put("getQueryString", "comparisonGUID=" + GUID);
    HttpServletResponse response = Servlets.response(new ByteArrayOutputStream());
    // doPost serves both cases; the method the request reports comes from the getMethod answer in
    // the map.
    s_servlet.doPost(Servlets.request(session, values), response);
    assertEquals("/em/console/logon/logon", Servlets.recorded(response, "redirect"));
    values = new HashMap();
    values.put("getParameter:userName", "sysman");
    values.put("getParameter:userPassword", "sysman");
    response = Servlets.response(new ByteArrayOutputStream());
    login.doPost(Servlets.request(session, values), response);
    return Servlets.recorded(response, "redirect");
  }

  @Test
  public void unknownComparisonShowsTheErrorWithItsBackLink() throws Exception
  {
    assertShows(page("osGeneral", new String[] { "comparisonGUID", "ffff" }), new String[] {
      "Error: The comparison details cannot be shown.", "Back: /em/console/previous" });
  }

  @Test
  public void resultKindsHaveTheirTextAndImage() throws Exception
  {
    Map values = new HashMap();
    values.put("getContextPath", "/em");
    // Only the context path is answered, and the image paths below start with it.
    final HttpServletRequest request = Servlets.request(Servlets.session(null), values);
    BajaContext ctx = new BajaContext()
    {
      public HttpServletRequest getServletRequest()
      {
        return request;
      }
    };
    // Each result is an array of display text, image path and tooltip; the last argument picks the
    // clickable image.
    assertArrayEquals(new String[] { "Different", "/em/images/not_equals_clickable.gif", "The values differ" },
      SnapshotComparisonUtil.getComparisonResultDisplayStringAndImage(ctx, "DIFFERENT", "h1", "h2", true));
    assertArrayEquals(new String[] { "Same", "/em/images/same_not_clickable.gif", "The values are the same" },
      SnapshotComparisonUtil.getComparisonResultDisplayStringAndImage(ctx, "SAME", "h1", "h2", false));
    // The kind also matches in lower case: left_only gives the left-only result.
    assertArrayEquals(new String[] { "Only on h1", "/em/images/lhs_only_not_clickable.gif",
      "Found on the first host only" },
      SnapshotComparisonUtil.getComparisonResultDisplayStringAndImage(ctx, "left_only", "h1", "h2", false));
    // A result that is still being computed has text but no image and no tooltip.
    assertArrayEquals(new String[] { "Being computed", "", "" },
      SnapshotComparisonUtil.getComparisonResultDisplayStringAndImage(ctx, "BEING_COMPUTED_RESULT", "h1", "h2", false));
    // When both hosts have the same name, the right-only label names the second host with a
    // trailing asterisk. This keeps it apart from the left-only label for the same name.
    assertArrayEquals(new String[] { "Only on h1*", "/em/images/rhs_only_not_clickable.gif",
      "Found on the second host only" },
      SnapshotComparisonUtil.getComparisonResultDisplayStringAndImage(ctx, "RIGHT_ONLY", "h1", "h1", false));
  }
}
