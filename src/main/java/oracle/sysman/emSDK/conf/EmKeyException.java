package oracle.sysman.emSDK.conf;

/**
 * An emkey that is missing, unreadable or not accepted by the repository. The error code says
 * which: 2 not in the repository, 3 does not match the repository verifier, 4 key file not
 * readable, 5 key in the file invalid, 6 key null or malformed.
 */
public class EmKeyException extends Exception
{
  private int m_errorCode;

  public EmKeyException(String msg, int errorCode)
  {
    super(msg);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
