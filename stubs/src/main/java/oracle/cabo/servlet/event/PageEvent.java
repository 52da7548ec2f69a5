/*
 * Stand-in for the UI framework's page event: the request parameters of the event.
 */
package oracle.cabo.servlet.event;

import java.util.Map;

public class PageEvent
{
  private Map m_parameters;

  /** @param parameters name to String value */
  public PageEvent(Map parameters)
  {
    m_parameters = parameters;
  }

  public String getParameter(String name)
  {
    return (String) m_parameters.get(name);
  }
}
