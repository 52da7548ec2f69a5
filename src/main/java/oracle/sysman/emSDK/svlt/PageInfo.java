package oracle.sysman.emSDK.svlt;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The request a page handler prepares, and the view that shows the page.
 */
public class PageInfo
{
  private ServletContext m_context;
  private HttpServletRequest m_request;
  private String m_view;

  public PageInfo(ServletContext context, HttpServletRequest request, String view)
  {
    m_context = context;
    m_request = request;
    m_view = view;
  }

  public ServletContext getServletContext()
  {
    return m_context;
  }

  public HttpServletRequest getServletRequest()
  {
    return m_request;
  }

  public String getView()
  {
    return m_view;
  }
}
