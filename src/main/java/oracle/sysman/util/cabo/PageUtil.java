package oracle.sysman.util.cabo;

import java.util.HashMap;
import java.util.Hashtable;

import oracle.sysman.emSDK.util.jdk.URLUtil;

/**
 * Page URLs.
 */
public class PageUtil
{
  /** The URI with the parameters of both tables (either may be null) as its query. */
  public static String getDestination(String uri, Hashtable params, Hashtable moreParams)
  {
    HashMap all = new HashMap();
    if (params != null)
      all.putAll(params);
    if (moreParams != null)
      all.putAll(moreParams);
    return URLUtil.getURL(uri, new java.util.TreeMap(all));
  }
}
