package oracle.sysman.eml.ecm.track;

/**
 * A snapshot changed while it was being shown.
 */
public class SnapshotStaleException extends Exception
{
  public SnapshotStaleException(String msg)
  {
    super(msg);
  }
}
