package oracle.sysman.eml.ecm.ui;

import java.util.Hashtable;
import java.util.TreeMap;

import oracle.cabo.ui.RenderingContext;
import oracle.cabo.ui.data.DataObject;

/**
 * One row of a UI table: its values by column id.
 */
public class KeyedDisplayItem implements DataObject
{
  private Hashtable m_values;

  public KeyedDisplayItem(Hashtable values)
  {
    m_values = values;
  }

  public Object getValue(String key)
  {
    return m_values.get(key);
  }

  public Object selectValue(RenderingContext context, Object key)
  {
    return m_values.get(key);
  }

  public String toString()
  {
    return new TreeMap(m_values).toString();
  }
}
