package oracle.sysman.emSDK.util.jdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds console URLs.
 */
public class URLUtil
{
  /**
   * The URL with the parameters appended as an encoded query; null parameters leave it as it is.
   */
  public static String getURL(String url, Map params)
  {
    if (params == null || params.isEmpty())
      return url;
    StringBuffer result = new StringBuffer(url);
    char separator = url.indexOf('?') < 0 ? '?' : '&';
    try
    {
      Iterator it = params.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry param = (Map.Entry) it.next();
        result.append(separator).append(URLEncoder.encode(param.getKey().toString(), "UTF-8"))
              .append('=').append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
        separator = '&';
      }
    }
    catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e.toString());
    }
    return result.toString();
  }
}
