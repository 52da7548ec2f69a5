package oracle.sysman.eml.ecm.ui;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.ui.data.DictionaryData;
import oracle.sysman.emSDK.util.jdk.NLSUtil;

/**
 * Helpers of the configuration pages' UI data.
 */
public class EcmUIUtil
{
  /**
   * The bundle's text for the request's language, formatted with the arguments when given.
   */
  public static String getResourceString(BajaContext context, String bundle, String key,
                                         String[] args)
  {
    String text = NLSUtil.getBundle(bundle, context.getServletRequest()).getString(key);
    return args == null ? text : MessageFormat.format(text, (Object[]) args);
  }

  /**
   * A UI table of the query's rows: row[j] under rowKeys[j], leaving out null keys and values.
   */
  public static SimpleDataObjectList createUITableFromQueryResults(ArrayList rows, String[] rowKeys)
  {
    Vector items = new Vector();
    for (int i = 0; rows != null && i < rows.size(); i++)
    {
      Object[] row = (Object[]) rows.get(i);
      Hashtable values = new Hashtable();
      for (int j = 0; j < rowKeys.length && j < row.length; j++)
        if (rowKeys[j] != null && row[j] != null)
          values.put(rowKeys[j], row[j]);
      items.add(new KeyedDisplayItem(values));
    }
    return new SimpleDataObjectList(items, null, 10);
  }

  /**
   * Puts the value under the key, or the bundle's text of emptyKey when there is no value.
   */
  public static void appendStringToDataObject(BajaContext context, String value, String key,
                                              String bundle, String emptyKey, DictionaryData data)
  {
    data.put(key, value == null || value.length() == 0
                  ? getResourceString(context, bundle, emptyKey, null) : value);
  }
}
