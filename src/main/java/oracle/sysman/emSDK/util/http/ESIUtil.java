package oracle.sysman.emSDK.util.http;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Edge-side caching of console responses.
 */
public class ESIUtil
{
  /** Keeps a surrogate cache from storing the response. */
  public static void noCache(HttpServletRequest request, HttpServletResponse response)
  {
    response.setHeader("Surrogate-Control", "no-store");
  }
}
