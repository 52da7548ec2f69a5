package oracle.sysman.eml.ecm.ui;

import java.util.Comparator;

/**
 * Orders rows by the whole number they hold under a key.
 */
public class KeyedNumericalComparator implements Comparator
{
  private String m_key;

  public KeyedNumericalComparator(String key)
  {
    m_key = key;
  }

  public int compare(Object a, Object b)
  {
    return Integer.compare(Integer.parseInt((String) ((KeyedDisplayItem) a).getValue(m_key)),
                           Integer.parseInt((String) ((KeyedDisplayItem) b).getValue(m_key)));
  }
}
