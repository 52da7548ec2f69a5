package oracle.sysman.emSDK.sec.auth;

/**
 * The user authenticated but is not a console administrator.
 */
public class InvalidEMUserException extends Exception
{
  public InvalidEMUserException(String msg)
  {
    super(msg);
  }
}
