package oracle.sysman.util.healthMonitor;

import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Watches the server's long-running tasks: a task that misses its ping is called back, and a
 * component that cannot go on restarts the server, which ends the process for its control
 * script to start again.
 */
public class HealthMonitor
{
  private static Category s_log = Category.getInstance(HealthMonitor.class.getName());
  private static final long CHECK_INTERVAL_MS = 5000;
  private static ArrayList s_tasks = new ArrayList();
  private static Thread s_watchdog;

  /**
   * Registers a task that must ping at least every timeoutSeconds.
   * @param flag not used (every caller passes true)
   */
  public static synchronized TaskRegistration registerTask(int timeoutSeconds, boolean flag,
                                                           TaskCallback callback)
  {
    TaskRegistration task = new TaskRegistration(timeoutSeconds * 1000L, callback);
    s_tasks.add(task);
    if (s_watchdog == null)
    {
      s_watchdog = new Thread("HealthMonitor")
      {
        public void run()
        {
          watch();
        }
      };
      s_watchdog.setDaemon(true);
      s_watchdog.start();
    }
    return task;
  }

  private static void watch()
  {
    while (true)
    {
      try
      {
        Thread.sleep(CHECK_INTERVAL_MS);
      }
      catch (InterruptedException e)
      {
        return;
      }
      Object[] tasks;
      synchronized (HealthMonitor.class)
      {
        tasks = s_tasks.toArray();
      }
      for (int i = 0; i < tasks.length; i++)
      {
        TaskRegistration task = (TaskRegistration) tasks[i];
        if (task.isAlive())
          task.check(System.currentTimeMillis());
        else
          synchronized (HealthMonitor.class)
          {
            s_tasks.remove(task);
          }
      }
    }
  }

  /**
   * Logs why the component cannot go on and ends the server process.
   */
  public static void restart(String component, String reason)
  {
    s_log.fatal("Restarting the server: " + component + ": " + reason);
    System.exit(1);
  }

  public static void restartOnOutOfMemory(String component)
  {
    restart(component, "out of memory");
  }
}
