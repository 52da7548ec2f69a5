package oracle.sysman.eml.ecm.ui;

import java.util.Comparator;

/**
 * The columns of a UI table: for each, its id (the row key), the bundle and key of its label,
 * whether it sorts, and optionally a literal label and a comparator.
 */
public class ColumnInfo
{
  private String[][] m_columns;
  private String[] m_names;
  private Comparator[] m_comparators;

  private ColumnInfo(String[][] columns)
  {
    m_columns = columns;
    m_names = new String[columns.length];
    m_comparators = new Comparator[columns.length];
  }

  /** @param columns rows of {id, bundle class name, label key, "yes" if sortable} */
  public static ColumnInfo createColumnInfo(String[][] columns)
  {
    return new ColumnInfo(columns);
  }

  public int getColumnCount()
  {
    return m_columns.length;
  }

  public String getColumnId(int index)
  {
    return m_columns[index][0];
  }

  /** The literal label that replaces the bundle's, or null. */
  public String getColumnName(int index)
  {
    return m_names[index];
  }

  public void setColumnName(int index, String name)
  {
    m_names[index] = name;
  }

  public Comparator getColumnComparator(int index)
  {
    return m_comparators[index];
  }

  public void setColumnComparator(int index, Comparator comparator)
  {
    m_comparators[index] = comparator;
  }
}
