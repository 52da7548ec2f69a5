package oracle.sysman.eml.ecm.track.hc;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.ui.beans.nav.SubTabBarBean;
import oracle.sysman.emSDK.util.jdk.NLSUtil;

/**
 * The sub tabs of a page: for each, its label (bundle and key) and its URL, which tells the
 * page which tab it shows (selectedTabIndex).
 */
public class SubTabInfo
{
  private String[][] m_tabs;
  private String[] m_urls;

  private SubTabInfo(String[][] tabs)
  {
    m_tabs = tabs;
    m_urls = new String[tabs.length];
  }

  /** @param tabs rows of {internal name, bundle, label key, page path} */
  public static SubTabInfo createSubTabInfo(String[][] tabs)
  {
    return new SubTabInfo(tabs);
  }

  public int getNumberOfSubTabs()
  {
    return m_tabs.length;
  }

  public void setSubTabURL(int index, String url)
  {
    m_urls[index] = url + (url.indexOf('?') < 0 ? "?" : "&") + "selectedTabIndex=" + index;
  }

  /** The tab bar with the labels in the request's language. */
  public SubTabBarBean getSubTabBar(HttpServletRequest request)
  {
    SubTabBarBean bar = new SubTabBarBean();
    for (int i = 0; i < m_tabs.length; i++)
    {
      ResourceBundle bundle = NLSUtil.getBundle(m_tabs[i][1], request);
      bar.addTab(bundle.getString(m_tabs[i][2]), m_urls[i]);
    }
    return bar;
  }
}
