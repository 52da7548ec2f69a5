/*
 * Turns the parameters of an image request into the Properties that an ImageFactory reads.
 */
package oracle.sysman.emSDK.img;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Image request helpers.
 */
public class ImageUtil
{
  /** The image properties of the request: its parameters. */
  public static Properties extractImageProperties(HttpServletRequest request)
  {
    Properties props = new Properties();
    Enumeration names = request.getParameterNames();
    while (names.hasMoreElements())
    {
      String name = (String) names.nextElement();
      // getParameter returns only the first value of a repeated parameter, so values=1&values=2
      // keeps just 1.
      props.setProperty(name, request.getParameter(name));
    }
    return props;
  }
}
