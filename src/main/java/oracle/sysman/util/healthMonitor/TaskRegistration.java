package oracle.sysman.util.healthMonitor;

/**
 * A task's registration with the health monitor: the task pings it to show it is alive.
 */
public class TaskRegistration
{
  private long m_timeoutMs;
  private TaskCallback m_callback;
  private long m_lastPing;
  private Thread m_thread;

  /** A registration of the calling thread's task. */
  TaskRegistration(long timeoutMs, TaskCallback callback)
  {
    m_timeoutMs = timeoutMs;
    m_callback = callback;
    m_lastPing = System.currentTimeMillis();
    m_thread = Thread.currentThread();
  }

  /** Whether the task's thread still runs: a task that ended misses no ping. */
  boolean isAlive()
  {
    return m_thread.isAlive();
  }

  public synchronized void ping()
  {
    m_lastPing = System.currentTimeMillis();
  }

  /** Calls the task back if it missed its ping, once per missed period. */
  void check(long now)
  {
    synchronized (this)
    {
      if (now - m_lastPing < m_timeoutMs)
        return;
      m_lastPing = now;
    }
    m_callback.pingPastDue();
  }
}
