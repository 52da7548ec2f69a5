/*
 * Stand-in for the UI framework's event result: the page to show instead, with properties.
 */
package oracle.cabo.servlet.event;

import java.util.HashMap;

import oracle.cabo.servlet.Page;

public class EventResult
{
  private Page m_page;
  private HashMap m_properties = new HashMap();

  public EventResult(Page page)
  {
    m_page = page;
  }

  public void setProperty(String name, Object value)
  {
    m_properties.put(name, value);
  }

  public Object getProperty(String name)
  {
    return m_properties.get(name);
  }
}
