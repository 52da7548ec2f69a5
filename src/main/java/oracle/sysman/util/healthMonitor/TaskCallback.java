package oracle.sysman.util.healthMonitor;

/**
 * A task the health monitor watches.
 */
public interface TaskCallback
{
  /** Called when the task missed its ping. */
  int pingPastDue();
}
