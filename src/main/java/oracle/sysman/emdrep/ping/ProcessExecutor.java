package oracle.sysman.emdrep.ping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs a command and collects its exit code, output and errors.
 */
public class ProcessExecutor
{
  /**
   * What a command gave back.
   */
  public static class ProcessExecutionResult
  {
    public int m_retCode;
    public byte[] m_output;
    public byte[] m_error;
  }

  public ProcessExecutor()
  {
  }

  /**
   * Runs the argument vector and waits for it to end.
   * @param env the environment as name=value, or null to inherit this process's
   * @param timeoutMs how long to wait before the command and its children are killed, or -1 to
   * wait for ever
   */
  public ProcessExecutionResult execute(String[] argv, String[] env, long timeoutMs)
    throws IOException, InterruptedException
  {
    Process process = Runtime.getRuntime().exec(argv, env);
    process.getOutputStream().close();
    Collector output = new Collector(process.getInputStream());
    Collector error = new Collector(process.getErrorStream());
    output.start();
    error.start();
    ProcessExecutionResult result = new ProcessExecutionResult();
    if (timeoutMs < 0)
      process.waitFor();
    else if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS))
    {
      // the command's children go too, or they would keep its output open
      Object[] children = process.descendants().toArray();
      process.destroyForcibly().waitFor();
      for (int i = 0; i < children.length; i++)
        ((ProcessHandle) children[i]).destroyForcibly();
    }
    output.join();
    error.join();
    result.m_retCode = process.exitValue();
    result.m_output = output.m_bytes.toByteArray();
    result.m_error = error.m_bytes.toByteArray();
    return result;
  }

  /** Reads a stream of the process to its end. */
  private static class Collector extends Thread
  {
    private InputStream m_in;
    private ByteArrayOutputStream m_bytes = new ByteArrayOutputStream();

    Collector(InputStream in)
    {
      m_in = in;
    }

    public void run()
    {
      try
      {
        m_in.transferTo(m_bytes);
      }
      catch (IOException e)
      {
        // the process ended; what was read is kept
      }
    }
  }
}
