package oracle.sysman.emSDK.svc.conn;

/**
 * The repository failed verification; the error code is one of ConnectionService.VRFY_*.
 */
public class RepositoryVerificationException extends Exception
{
  private int m_errorCode;

  public RepositoryVerificationException(int errorCode, String message)
  {
    super(message);
    m_errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return m_errorCode;
  }
}
