package oracle.sysman.eml.mntr.util;

import java.util.ArrayList;

import oracle.cabo.ui.data.DataObject;
import oracle.cabo.ui.data.DataObjectList;

/**
 * A list of data objects in the order they are added.
 */
public class GenDataObjectList implements DataObjectList
{
  private ArrayList m_items = new ArrayList();

  /**
   * @param flag not used (every caller passes false)
   */
  public GenDataObjectList(boolean flag)
  {
  }

  public void addItem(DataObject item)
  {
    m_items.add(item);
  }

  public int getLength()
  {
    return m_items.size();
  }

  public DataObject getItem(int index)
  {
    return (DataObject) m_items.get(index);
  }
}
