package oracle.sysman.emSDK.emd.comm;

/**
 * The agent could not be reached.
 */
public class CommException extends Exception
{
  public CommException(String msg)
  {
    super(msg);
  }
}
