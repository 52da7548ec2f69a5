/*
 * Stand-in for the original JDBC driver's object value: a PostgreSQL composite value, with its
 * type name, its text form and its attributes in order.
 */
package oracle.sql;

public class STRUCT
{
  private String m_typeName;
  private String m_text;
  private Object[] m_attributes;

  public STRUCT(String typeName, String text, Object[] attributes)
  {
    m_typeName = typeName;
    m_text = text;
    m_attributes = attributes;
  }

  public String getSQLTypeName()
  {
    return m_typeName;
  }

  /** The composite value as PostgreSQL writes it. */
  public String getText()
  {
    return m_text;
  }

  public Object[] getAttributes()
  {
    return m_attributes;
  }
}
