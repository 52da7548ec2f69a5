package oracle.sysman.util.threadPoolManager;

/**
 * All the pool's threads are busy.
 */
public class NoAvailabilityException extends Exception
{
  public NoAvailabilityException(String msg)
  {
    super(msg);
  }
}
