package oracle.sysman.emSDK.util.performance;

import org.apache.log4j.Category;

/**
 * Logs how long the console's operations take.
 */
public class PerformanceLog
{
  private Category m_log;

  private PerformanceLog(Category log)
  {
    m_log = log;
  }

  /** The performance log of the category. */
  public static PerformanceLog getInstance(String name)
  {
    return new PerformanceLog(Category.getInstance(name));
  }

  public void info(String msg)
  {
    m_log.info(msg);
  }

  public void error(String msg, Throwable t)
  {
    m_log.error(msg, t);
  }

  /** The time in milliseconds. */
  public long getCurrentTime()
  {
    return System.currentTimeMillis();
  }

  /** Logs the message with the time from start to end and the count. */
  public void log(long start, long end, String msg, int count)
  {
    if (m_log.isInfoEnabled())
      m_log.info(msg + (end - start) + " ms" + (count > 0 ? ", " + count + " items" : ""));
  }
}
