package oracle.sysman.eml.ecm.track.hc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.sysman.eml.ecm.resources.HCResourceBundle;

/**
 * Helpers of the host configuration pages.
 */
public class HCUIUtil
{
  /**
   * The OS component types, the preferred ones first in that order (Patch last when none is
   * given), the rest by name: rows of {type, bundle, label key}.
   */
  public static String[][] getCorrectOrderOfTypes(Hashtable types, String[] preferred,
                                                  HttpServletRequest request)
  {
    List first = Arrays.asList(preferred == null ? new String[0] : preferred);
    ArrayList order = new ArrayList();
    for (int i = 0; i < first.size(); i++)
      if (types.containsKey(first.get(i)))
        order.add(first.get(i));
    ArrayList rest = new ArrayList(types.keySet());
    rest.removeAll(first);
    java.util.Collections.sort(rest);
    if (preferred == null && rest.remove("Patch"))
      rest.add("Patch");
    order.addAll(rest);
    String[][] rows = new String[order.size()][];
    for (int i = 0; i < rows.length; i++)
    {
      String type = (String) order.get(i);
      rows[i] = new String[] { type, HCResourceBundle.class.getName(), type.toUpperCase() };
    }
    return rows;
  }

  /**
   * The sub tabs of the OS pages: the static ones, then one per type leading to the page.
   */
  public static String[][] constructDataForOSPageSubTabs(String[][] staticTabs, String[][] types,
                                                         String componentPage)
  {
    String[][] tabs = new String[staticTabs.length + types.length][];
    System.arraycopy(staticTabs, 0, tabs, 0, staticTabs.length);
    for (int i = 0; i < types.length; i++)
      tabs[staticTabs.length + i] = new String[] { types[i][0], types[i][1], types[i][2],
                                                   componentPage };
    return tabs;
  }

  /**
   * The rows {name, version or null} as one text: "name version, name, ..."; "" for none.
   */
  public static String generateWernersViewString(ArrayList rows)
  {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < rows.size(); i++)
    {
      String[] row = (String[]) rows.get(i);
      text.append(i > 0 ? ", " : "").append(row[0]);
      if (row.length > 1 && row[1] != null)
        text.append(' ').append(row[1]);
    }
    return text.toString();
  }
}
