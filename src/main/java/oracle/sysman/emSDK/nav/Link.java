package oracle.sysman.emSDK.nav;

/**
 * A link of the console's navigation.
 */
public class Link
{
  private String m_text;

  public Link(String text)
  {
    m_text = text;
  }

  public String getText()
  {
    return m_text;
  }
}
