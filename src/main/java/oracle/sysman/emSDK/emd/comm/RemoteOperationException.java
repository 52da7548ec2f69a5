package oracle.sysman.emSDK.emd.comm;

/**
 * An agent refused or failed a remote operation; the message is the agent's text.
 */
public class RemoteOperationException extends Exception
{
  public RemoteOperationException(String msg)
  {
    super(msg);
  }

  /** The error text, never null. */
  public String getErrMsg()
  {
    return getMessage() == null ? "" : getMessage();
  }
}
