package oracle.sysman.emdrep.dbjava.loader;

/**
 * A load file must be loaded again, one row at a time (a key clashed inside a batch).
 */
public class RetryLoadException extends Exception
{
  public RetryLoadException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
