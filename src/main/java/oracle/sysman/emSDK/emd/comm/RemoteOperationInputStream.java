package oracle.sysman.emSDK.emd.comm;

import java.io.IOException;
import java.io.InputStream;

/**
 * What an agent answers to a remote operation: its output, and the exit value of the
 * operation. An answer that is the agent's refusal throws the agent's text from every read.
 */
public class RemoteOperationInputStream extends InputStream
{
  private InputStream m_in;
  private int m_exitVal;
  private String m_error;

  public RemoteOperationInputStream(InputStream in, int exitVal)
  {
    m_in = in;
    m_exitVal = exitVal;
  }

  /** The answer of a refused operation. */
  public RemoteOperationInputStream(String error)
  {
    m_error = error;
  }

  public int read() throws IOException
  {
    if (m_error != null)
      throw new IOException(m_error);
    return m_in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (m_error != null)
      throw new IOException(m_error);
    return m_in.read(b, off, len);
  }

  public void close() throws IOException
  {
    if (m_in != null)
      m_in.close();
  }

  public int getExitVal()
  {
    return m_exitVal;
  }
}
