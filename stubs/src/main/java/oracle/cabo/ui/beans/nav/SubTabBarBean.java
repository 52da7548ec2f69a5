/*
 * Stand-in for the UI framework's sub tab bar: labelled links, one of them selected.
 */
package oracle.cabo.ui.beans.nav;

import java.util.ArrayList;

public class SubTabBarBean
{
  private ArrayList m_tabs = new ArrayList();
  private int m_selected = 0;

  public void addTab(String text, String destination)
  {
    m_tabs.add(new String[] { text, destination });
  }

  public void setSelectedIndex(int index)
  {
    m_selected = index;
  }

  /** One line per tab: "*" marks the selected one. */
  public String toString()
  {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < m_tabs.size(); i++)
    {
      String[] tab = (String[]) m_tabs.get(i);
      out.append("\n  ").append(i == m_selected ? "* " : "  ").append(tab[0]).append(" -> ")
         .append(tab[1]);
    }
    return out.toString();
  }
}
