package oracle.sysman.util.threadPoolManager;

import java.util.LinkedList;

/**
 * A pool of worker threads: at least min of them wait for work, at most max exist.
 */
public class ThreadPoolManager
{
  private int m_max;
  private int m_created = 0;
  private LinkedList m_idle = new LinkedList();

  public ThreadPoolManager(int min, int max)
  {
    m_max = max;
    for (int i = 0; i < min; i++)
      m_idle.add(newWorker());
  }

  private Worker newWorker()
  {
    Worker worker = new Worker(this, "Worker-" + (++m_created));
    worker.start();
    return worker;
  }

  /**
   * An idle worker, or a new one while fewer than max exist.
   */
  public synchronized Worker getWorker() throws NoAvailabilityException
  {
    if (!m_idle.isEmpty())
      return (Worker) m_idle.removeFirst();
    if (m_created < m_max)
      return newWorker();
    throw new NoAvailabilityException("all " + m_max + " threads are busy");
  }

  synchronized void release(Worker worker)
  {
    m_idle.add(worker);
  }
}
