package oracle.sysman.emSDK.svlt;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Prepares the data of a console page. Subclasses set their request attributes, then call this
 * class's prepareData, which sets the page header and forwards to the page's view.
 */
public class PageHandler
{
  protected PageForward prepareData(PageInfo info) throws ServletException, IOException
  {
    getPageHeader(info);
    return new PageForward(info.getView());
  }

  /** The header of the page; none by default. */
  protected String getPageHeader(PageInfo info)
  {
    return null;
  }
}
