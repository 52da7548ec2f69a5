/*
 * Holds the servlet context, request and response that an image is made for, set once when the
 * object is built.
 */
package oracle.sysman.emSDK.img;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request an image is made for.
 */
public class DynamicImageContext
{
  private ServletContext m_context;
  private HttpServletRequest m_request;
  private HttpServletResponse m_response;

  public DynamicImageContext(ServletContext context, HttpServletRequest request,
                             HttpServletResponse response)
  {
    m_context = context;
    m_request = request;
    m_response = response;
  }
}
