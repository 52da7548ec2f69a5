package oracle.sysman.eml.app;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oracle.sysman.emSDK.svlt.EMServletUtil;
import oracle.sysman.emSDK.util.http.UserAgentUtil;
import oracle.sysman.emSDK.util.jdk.URLUtil;

import org.apache.log4j.Category;

/**
 * Filter implementation to check that the current browser is acceptable for the console.
 */
public class BrowserVersionFilter implements Filter
{
	private static final Category m_log = Category.getInstance(BrowserVersionFilter.class);

	/** Session attribute designating that this browser is compatible */
	public static final String BROWSER_COMPATIBLE = "browser_compatible";

	private FilterConfig m_config = null;

	/**
	 * Called to initialize this BrowserVersionFilter
	 * 
	 * @param config the filter configuration
	 * @throws ServletException for problems during initialization
	 */
	public void init(FilterConfig config) throws ServletException
	{
		m_config = config;
	}

	/**
	 * Called by the servlet container when a request needs to be
	 * filtered by this filter
	 * 
	 * @param request the servlet request
	 * @param response the servlet response
	 * @param chain the filter chain to call if the user agent is
	 * compatible
	 * @throws IOException for I/O problems from other filters
	 * @throws ServletException for problems from other filters
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		  throws IOException, ServletException
	{
		// m_config is assigned in init, so this relies on init having run.
		ServletContext servletContext = m_config.getServletContext();
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Passing true creates a session if none exists, so the check result always has somewhere
		// to be stored.
		HttpSession session = httpRequest.getSession(true);

		Boolean compatible = (Boolean) session.getAttribute(BROWSER_COMPATIBLE);

		// The user agent is checked only while the attribute is absent. The stored result, true or
		// false, is not re-examined on later requests in the same session, which go straight to
		// the chain.
		if (compatible == null)
		{
			boolean isCompatible = UserAgentUtil.isUserAgentCompatible(httpRequest);
			if (m_log.isDebugEnabled()) {
				m_log.debug("browser compatible: " + isCompatible);
			}
			session.setAttribute(BROWSER_COMPATIBLE, new Boolean(isCompatible));

			if (!isCompatible)
			{
				String link = EMServletUtil.getConsoleServletPath(servletContext) + "/logon/sdk/incompatible";
				// encodeRedirectURL may append the session ID, keeping the stored result tied to
				// this session when cookies are off.
				String redirURL = URLUtil.getURL(link, null);
				HttpServletResponse httpResponse = (HttpServletResponse) response;
				httpResponse.sendRedirect(httpResponse.encodeRedirectURL(redirURL));
				// Returning here skips the chain, so the requested resource is not served on this
				// request.
				return;
			}
		}

		chain.doFilter(request, response);
	}

	/**
	 * Called by the container to indicate to a filter that it is
	 * being taken out of service.
	 */
	public void destroy()
	{}
}
