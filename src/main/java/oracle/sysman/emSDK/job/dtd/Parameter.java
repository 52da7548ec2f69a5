package oracle.sysman.emSDK.job.dtd;

/**
 * A job parameter: a name and its value.
 */
public class Parameter
{
  private String m_name;
  private String m_value;

  public Parameter(String name, String value)
  {
    m_name = name;
    m_value = value;
  }

  public String getName()
  {
    return m_name;
  }

  public String getValue()
  {
    return m_value;
  }
}
