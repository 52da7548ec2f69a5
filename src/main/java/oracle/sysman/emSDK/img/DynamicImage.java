package oracle.sysman.emSDK.img;

import java.io.ByteArrayOutputStream;

/**
 * An image made for a request: its bytes, MIME type and content encoding (or null).
 */
public class DynamicImage
{
  private String m_type;
  private String m_encoding;
  private ByteArrayOutputStream m_bytes;

  public DynamicImage(String type, String encoding, ByteArrayOutputStream bytes)
  {
    m_type = type;
    m_encoding = encoding;
    m_bytes = bytes;
  }

  public String getImageType()
  {
    return m_type;
  }

  public String getContentEncodingType()
  {
    return m_encoding;
  }

  public ByteArrayOutputStream getImageOutputStream()
  {
    return m_bytes;
  }
}
