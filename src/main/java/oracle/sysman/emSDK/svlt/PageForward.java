package oracle.sysman.emSDK.svlt;

/**
 * Where a prepared page is forwarded to: the path of its view.
 */
public class PageForward
{
  private String m_path;

  public PageForward(String path)
  {
    m_path = path;
  }

  public String getPath()
  {
    return m_path;
  }
}
