package oracle.sysman.emSDK.intg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import oracle.sysman.emSDK.conf.ConfigManager;

/**
 * The pages that other applications link into, from the integration configuration
 * (emomsintg.xml): the home page of each target type, and related links by page type.
 */
public class IntegrationManager
{
  private Properties[] m_homePages;
  private Properties[] m_relatedLinks;

  private IntegrationManager(ConfigManager cm)
  {
    m_homePages = getConfig(cm, ConfigManager.TARGET_HOMEPAGE_URL);
    m_relatedLinks = getConfig(cm, ConfigManager.RELATED_LINK);
  }

  private static Properties[] getConfig(ConfigManager cm, String type)
  {
    Properties[] config = cm.getConfigTypes() == null ? null : cm.getConfigOfType(type);
    return config == null ? new Properties[0] : config;
  }

  /**
   * The application's integration manager, made on first use.
   */
  public static synchronized IntegrationManager getInstance(ServletContext ctx)
  {
    IntegrationManager mgr = (IntegrationManager) ctx.getAttribute(IntegrationManager.class.getName());
    if (mgr == null)
    {
      mgr = new IntegrationManager(ConfigManager.getInstance(ctx));
      ctx.setAttribute(IntegrationManager.class.getName(), mgr);
    }
    return mgr;
  }

  /**
   * The home page URL of the target type with the parameters, or null when none is configured.
   */
  public static String getTargetHomepageURL(ServletContext ctx, HttpServletRequest request,
                                            String targetType, Map params) throws IOException
  {
    return find(getInstance(ctx).m_homePages, ConfigManager.TARGET_TYPE, targetType, params);
  }

  /**
   * The URL of the page type with the parameters, or null when none is configured.
   */
  public static String getPageURL(ServletContext ctx, HttpServletRequest request,
                                  String pageType, Map params) throws IOException
  {
    return find(getInstance(ctx).m_relatedLinks, ConfigManager.PAGE_TYPE, pageType, params);
  }

  private static String find(Properties[] entries, String key, String value, Map params)
    throws UnsupportedEncodingException
  {
    for (int i = 0; i < entries.length; i++)
    {
      if (value.equals(entries[i].getProperty(key)) && entries[i].getProperty(ConfigManager.URL) != null)
        return addParameters(entries[i].getProperty(ConfigManager.URL), params,
                             entries[i].getProperty(ConfigManager.ENCODE_CHARACTER, "UTF-8"));
    }
    return null;
  }

  /** The URL with the parameters as its query; an array value gives one pair per element. */
  private static String addParameters(String url, Map params, String charset)
    throws UnsupportedEncodingException
  {
    StringBuffer result = new StringBuffer(url);
    char separator = url.indexOf('?') < 0 ? '?' : '&';
    Iterator it = params.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry param = (Map.Entry) it.next();
      Object value = param.getValue();
      String[] values = value instanceof String[] ? (String[]) value
                        : new String[] { value == null ? "" : value.toString() };
      for (int i = 0; i < values.length; i++)
      {
        result.append(separator).append(URLEncoder.encode((String) param.getKey(), charset))
              .append('=').append(URLEncoder.encode(values[i], charset));
        separator = '&';
      }
    }
    return result.toString();
  }
}
