package oracle.sysman.eml.ecm.compare;

/**
 * A name with the values it has on the left and on the right of a comparison.
 */
public class NameValueValue
{
  private String m_name;
  private String m_left;
  private String m_right;

  public NameValueValue(String name, String left, String right)
  {
    m_name = name;
    m_left = left;
    m_right = right;
  }

  public String getLeftValue()
  {
    return m_left;
  }

  public String getRightValue()
  {
    return m_right;
  }
}
