package oracle.sysman.emSDK.util.jdk;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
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

  /** The locale of the request's browser. */
  public static Locale getClientLocale(HttpServletRequest request)
  {
    return request.getLocale();
  }

  /**
   * The date and time in the locale's format of the style (DateFormat.SHORT, MEDIUM...); null
   * for no date.
   */
  public static String getFormattedDate(Locale locale, Date date, int style)
  {
    return date == null ? null : DateFormat.getDateTimeInstance(style, style, locale).format(date);
  }
}
