package oracle.sysman.eml.ecm.util;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.Page;
import oracle.cabo.servlet.event.EventResult;
import oracle.cabo.servlet.event.PageEvent;
import oracle.sysman.eml.ecm.resources.TrackResourceBundle;
import oracle.sysman.emSDK.util.jdk.NLSUtil;

import org.apache.log4j.Category;

/**
 * Helpers of the configuration pages.
 */
public class EcmUtil
{
  /** The page that shows an error: its "message" and a link to its "previousPage". */
  public static final String ERROR_PAGE = "ecm/error";

  private static Category s_log = Category.getInstance(EcmUtil.class.getName());

  /**
   * The text with '#', '%' and '_' escaped by '#', for a LIKE pattern with ESCAPE '#'.
   */
  public static String getStringWithEscapeChars(String text, boolean likeEscape)
  {
    if (!likeEscape)
      return text;
    return text.replaceAll("([#%_])", "#$1");
  }

  public static ResourceBundle getTrkMsgBundle(HttpServletRequest request)
  {
    return NLSUtil.getBundle(TrackResourceBundle.class.getName(), request);
  }

  /**
   * Logs the exception and shows the error page with the message and a link back.
   */
  public static EventResult displayError(String message, String previousPage, Exception e,
                                         HttpServletRequest request)
  {
    s_log.error(message, e);
    EventResult result = new EventResult(new Page(ERROR_PAGE));
    result.setProperty("message", message);
    result.setProperty("previousPage", previousPage);
    return result;
  }

  /** The event's parameter, or null. */
  public static String getEventParameterString(PageEvent event, String name)
  {
    return event == null ? null : event.getParameter(name);
  }

  /** The event's parameter as a number; throws when it is missing or not one. */
  public static int getEventParameterAsInt(PageEvent event, String name)
  {
    return Integer.parseInt(getEventParameterString(event, name));
  }
}
