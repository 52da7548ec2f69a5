package oracle.sysman.eml.ecm.ui;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import oracle.cabo.ui.data.DataObject;
import oracle.cabo.ui.data.DataObjectList;

/**
 * A UI table: rows (KeyedDisplayItem) kept in the caller's Vector, its columns, and how many
 * rows a page shows.
 */
public class SimpleDataObjectList implements DataObjectList
{
  private Vector m_rows;
  private ColumnInfo m_columns;
  private int m_blockingSize;
  private boolean m_singleSelect = false;

  public SimpleDataObjectList(Vector rows, ColumnInfo columns, int blockingSize)
  {
    m_rows = rows;
    m_columns = columns;
    m_blockingSize = blockingSize;
  }

  public int getLength()
  {
    return m_rows.size();
  }

  public DataObject getItem(int index)
  {
    return (DataObject) m_rows.get(index);
  }

  public ColumnInfo getColumnInfo()
  {
    return m_columns;
  }

  public void setColumnInfo(ColumnInfo columns)
  {
    m_columns = columns;
  }

  public void setSingleSelectOptionEnabled(boolean singleSelect)
  {
    m_singleSelect = singleSelect;
  }

  public void setBlockingSize(int blockingSize)
  {
    m_blockingSize = blockingSize;
  }

  /**
   * Sorts the rows by the column at the index, with its comparator or else by its text (no
   * value first).
   */
  public void sort(String columnIndex, boolean ascending)
  {
    final int index = Integer.parseInt(columnIndex);
    Comparator order = m_columns.getColumnComparator(index);
    if (order == null)
    {
      order = new Comparator()
      {
        public int compare(Object a, Object b)
        {
          Object va = ((KeyedDisplayItem) a).getValue(m_columns.getColumnId(index));
          Object vb = ((KeyedDisplayItem) b).getValue(m_columns.getColumnId(index));
          if (va == null || vb == null)
            return (va == null ? 0 : 1) - (vb == null ? 0 : 1);
          return va.toString().compareTo(vb.toString());
        }
      };
    }
    Collections.sort(m_rows, ascending ? order : Collections.reverseOrder(order));
  }

  /** The column ids (with literal labels), then one row per line. */
  public String toString()
  {
    StringBuffer out = new StringBuffer();
    for (int i = 0; i < m_columns.getColumnCount(); i++)
      out.append(i == 0 ? "\n  columns: " : ", ").append(m_columns.getColumnId(i))
         .append(m_columns.getColumnName(i) == null ? "" : " (" + m_columns.getColumnName(i) + ")");
    for (int i = 0; i < m_rows.size(); i++)
      out.append("\n  ").append(m_rows.get(i));
    return out.toString();
  }
}
