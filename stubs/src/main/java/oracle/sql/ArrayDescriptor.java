/*
 * Stand-in for the original JDBC driver's collection type descriptor: the type's name.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  private String m_name;

  private ArrayDescriptor(String name)
  {
    m_name = name;
  }

  public static ArrayDescriptor createDescriptor(String sqlTypeName, Connection conn)
  {
    return new ArrayDescriptor(sqlTypeName);
  }

  public String getName()
  {
    return m_name;
  }
}
