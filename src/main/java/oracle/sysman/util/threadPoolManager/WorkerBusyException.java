package oracle.sysman.util.threadPoolManager;

/**
 * The worker already has work.
 */
public class WorkerBusyException extends Exception
{
  public WorkerBusyException(String msg)
  {
    super(msg);
  }
}
