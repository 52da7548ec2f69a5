package oracle.sysman.emSDK.nav;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.eml.SDKUIMsg;
import oracle.sysman.emSDK.util.jdk.NLSUtil;

/**
 * The console's navigation links.
 */
public class LinkUtil
{
  /** The link to the About page, in the request's language. */
  public static Link getAboutApplication(ServletContext ctx, HttpServletRequest request)
  {
    ResourceBundle msg = NLSUtil.getBundle(SDKUIMsg.class.getName(), request);
    return new Link(MessageFormat.format(msg.getString("ABOUT_APPLICATION"),
                                         new Object[] { msg.getString("CONSOLE") }));
  }
}
