package oracle.sysman.emSDK.util.jdk;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Language support for the console.
 */
public class NLSUtil
{
  /**
   * The bundle in the request's language; the base bundle when there is none for it, whatever
   * the server's own locale.
   */
  public static ResourceBundle getBundle(String baseName, HttpServletRequest request)
  {
    return ResourceBundle.getBundle(baseName, request.getLocale(),
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
  }
}
