package oracle.sysman.eml.ecm;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.Page;

/**
 * The online help topic of a page.
 */
public class OnlineHelp
{
  /** Request attribute holding the help topic. */
  public static final String HELP_TOPIC_ATTR = "oracle.sysman.eml.ecm.helpTopic";

  /** The page's help topic is the page's name. */
  public static void setHelpTopic(BajaContext context, Page page)
  {
    context.getServletRequest().setAttribute(HELP_TOPIC_ATTR, page.getName());
  }
}
