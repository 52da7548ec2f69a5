/*
 * Builds a URL from its string form and passes on MalformedURLException unchanged.
 */
package oracle.sysman.util.jdk;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL helpers.
 */
public class URLUtil
{
  public static URL getURL(String url) throws MalformedURLException
  {
    return new URL(url);
  }
}
