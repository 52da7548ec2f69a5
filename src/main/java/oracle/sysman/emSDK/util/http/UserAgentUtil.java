package oracle.sysman.emSDK.util.http;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import oracle.sysman.emSDK.util.jdk.VersionUtil;

/**
 * What the console knows of the browser. The supported browsers are Internet Explorer 5.5 and
 * later, Netscape Navigator 4.78, 4.79 and 7 and later, Mozilla 1.3.1 and later, and the
 * browsers that came after them; older ones are incompatible.
 */
public class UserAgentUtil
{
  /** Session attribute holding the browser's time zone offset. */
  public static final String TIMEZONE_OFFSET_ATTR = "browserTimezoneOffset";

  private static final Pattern MSIE = Pattern.compile("MSIE (\\d+(\\.\\d+)?)");
  private static final Pattern NETSCAPE = Pattern.compile("Netscape6?/(\\d+(\\.\\d+)*)");
  private static final Pattern NETSCAPE4 = Pattern.compile("^Mozilla/(4\\.\\d+)");
  private static final Pattern GECKO = Pattern.compile("rv:(\\d+(\\.\\d+)*)\\).*Gecko/");

  private static String getUserAgent(HttpServletRequest request)
  {
    String agent = request.getHeader("User-Agent");
    return agent == null ? "" : agent;
  }

  /**
   * IE, NETSCAPE6, NETSCAPE, MOZILLA (the Gecko browsers) or OTHER.
   */
  public static String getBrowserName(HttpServletRequest request)
  {
    String agent = getUserAgent(request);
    if (MSIE.matcher(agent).find() || agent.indexOf("Trident/") >= 0)
      return "IE";
    if (agent.indexOf("Netscape6/") >= 0)
      return "NETSCAPE6";
    if (agent.indexOf("Netscape/") >= 0 || isNetscape4(agent))
      return "NETSCAPE";
    if (GECKO.matcher(agent).find())
      return "MOZILLA";
    return "OTHER";
  }

  private static boolean isNetscape4(String agent)
  {
    return NETSCAPE4.matcher(agent).find() && agent.indexOf("compatible") < 0;
  }

  public static void setBrowserTimezoneOffset(HttpSession session, String offset)
  {
    if (offset != null)
      session.setAttribute(TIMEZONE_OFFSET_ATTR, offset);
  }

  /**
   * Whether the browser is one the console supports.
   */
  public static boolean isUserAgentCompatible(HttpServletRequest request)
  {
    String agent = getUserAgent(request);
    Matcher m = MSIE.matcher(agent);
    if (m.find())
      return VersionUtil.compareVersions(m.group(1), "5.5") >= 0;
    m = NETSCAPE.matcher(agent);
    if (m.find())
      return agent.indexOf("Netscape6/") < 0 && VersionUtil.compareVersions(m.group(1), "7") >= 0;
    if (isNetscape4(agent))
    {
      m = NETSCAPE4.matcher(agent);
      m.find();
      return m.group(1).equals("4.78") || m.group(1).equals("4.79");
    }
    m = GECKO.matcher(agent);
    if (m.find())
      return VersionUtil.compareVersions(m.group(1), "1.3.1") >= 0;
    return true;
  }
}
