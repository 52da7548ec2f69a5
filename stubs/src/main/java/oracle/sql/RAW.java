/*
 * Stand-in for the original JDBC driver's binary value: bytes shown as upper-case hex.
 */
package oracle.sql;

public class RAW
{
  private byte[] m_bytes;

  public RAW(byte[] bytes)
  {
    m_bytes = bytes;
  }

  public byte[] getBytes()
  {
    return m_bytes;
  }

  /** The bytes as upper-case hex. */
  public String stringValue()
  {
    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < m_bytes.length; i++)
    {
      hex.append(Character.toUpperCase(Character.forDigit((m_bytes[i] >> 4) & 0xF, 16)));
      hex.append(Character.toUpperCase(Character.forDigit(m_bytes[i] & 0xF, 16)));
    }
    return hex.toString();
  }
}
