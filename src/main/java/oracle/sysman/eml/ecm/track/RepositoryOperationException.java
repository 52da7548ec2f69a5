package oracle.sysman.eml.ecm.track;

/**
 * A repository operation of the configuration pages failed.
 */
public class RepositoryOperationException extends Exception
{
  public RepositoryOperationException(String msg)
  {
    super(msg);
  }

  public RepositoryOperationException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
