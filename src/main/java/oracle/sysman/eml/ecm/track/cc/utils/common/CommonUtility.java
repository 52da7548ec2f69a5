package oracle.sysman.eml.ecm.track.cc.utils.common;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.BajaContext;
import oracle.sysman.eml.ecm.resources.HCResourceBundle;
import oracle.sysman.emSDK.util.jdk.NLSUtil;

/**
 * Helpers shared by the configuration pages.
 */
public class CommonUtility
{
  /** The key under which a Hashtable keeps the order its other keys were added in. */
  public static final String KEY_FOR_ORDER_LIST_OF_KEYS = "__ORDER_LIST_OF_KEYS__";

  /** Keeps the value in the request's session. */
  public static void setSessionData(BajaContext context, String key, Object value)
  {
    context.getServletRequest().getSession().setAttribute(key, value);
  }

  /**
   * The display name of an OS component type in the request's language, or the type itself.
   */
  public static String getTypeFromBundle(String type, HttpServletRequest request)
  {
    java.util.ResourceBundle bundle = NLSUtil.getBundle(HCResourceBundle.class.getName(), request);
    return bundle.containsKey(type.toUpperCase()) ? bundle.getString(type.toUpperCase()) : type;
  }

  /**
   * Appends the key to the order list of the Hashtable, unless it is there already.
   */
  public static void addToListOfKeysInHashtable(Hashtable table, String key)
  {
    Vector keys = (Vector) table.get(KEY_FOR_ORDER_LIST_OF_KEYS);
    if (keys == null)
    {
      keys = new Vector();
      table.put(KEY_FOR_ORDER_LIST_OF_KEYS, keys);
    }
    if (!keys.contains(key))
      keys.addElement(key);
  }
}
