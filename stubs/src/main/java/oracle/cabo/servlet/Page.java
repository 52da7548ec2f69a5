/*
 * Stand-in for the UI framework's page: its name.
 */
package oracle.cabo.servlet;

public class Page
{
  private String m_name;

  public Page(String name)
  {
    m_name = name;
  }

  public String getName()
  {
    return m_name;
  }
}
