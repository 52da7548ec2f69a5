package oracle.sysman.util.threadPoolManager;

import org.apache.log4j.Category;

/**
 * A pooled thread: it runs the work it is given, then goes back to its pool.
 */
public class Worker extends Thread
{
  private static Category s_log = Category.getInstance(Worker.class.getName());

  private ThreadPoolManager m_pool;
  private Runnable m_work;

  Worker(ThreadPoolManager pool, String name)
  {
    super(name);
    m_pool = pool;
    setDaemon(true);
  }

  /**
   * Hands the work to this thread, which starts it at once.
   */
  public synchronized void setWork(Runnable work) throws WorkerBusyException
  {
    if (m_work != null)
      throw new WorkerBusyException(getName() + " is busy");
    m_work = work;
    notifyAll();
  }

  public void setThreadName(String name)
  {
    setName(name);
  }

  public void run()
  {
    while (true)
    {
      Runnable work;
      synchronized (this)
      {
        while (m_work == null)
        {
          try
          {
            wait();
          }
          catch (InterruptedException e)
          {
            return;
          }
        }
        work = m_work;
      }
      try
      {
        work.run();
      }
      catch (Throwable t)
      {
        s_log.error("Work failed in " + getName(), t);
      }
      synchronized (this)
      {
        m_work = null;
      }
      m_pool.release(this);
    }
  }
}
