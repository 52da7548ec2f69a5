/*
 * Stand-in for the original JDBC driver's collection value: the elements, bound by the stub
 * driver as a PostgreSQL array.
 */
package oracle.sql;

import java.lang.reflect.Array;
import java.sql.Connection;

public class ARRAY
{
  private ArrayDescriptor m_descriptor;
  private Object[] m_elements;

  /**
   * @param elements an array of objects or of primitives
   */
  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements)
  {
    m_descriptor = descriptor;
    m_elements = new Object[Array.getLength(elements)];
    for (int i = 0; i < m_elements.length; i++)
      m_elements[i] = Array.get(elements, i);
  }

  public int length()
  {
    return m_elements.length;
  }

  public Object[] getArray()
  {
    return m_elements;
  }
}
