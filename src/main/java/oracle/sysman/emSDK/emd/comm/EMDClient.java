package oracle.sysman.emSDK.emd.comm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import oracle.sysman.eml.app.LocalEMDHandshakeHost;

/**
 * Client of an agent at its URL. Each operation is one POST to the URL: the query names the
 * operation ("op") and its parameters, the body carries standard input or file bytes. The agent
 * answers 200 with the output or file bytes and the exit value in the header X-Exit-Value, or
 * another status with its error text. An asynchronous operation is answered with one byte.
 */
public class EMDClient
{
  public static final String EXIT_VALUE_HEADER = "X-Exit-Value";

  private static String s_emdUrl;
  private static String s_oracleHome;
  private static String s_version;
  private static LocalEMDHandshakeHost s_handshakeHost;

  private URL m_url;

  private EMDClient(URL url)
  {
    m_url = url;
  }

  /**
   * Sets the URL, installation and protocol version of the local agent.
   */
  public static void setEmdConnParams(String emdUrl, String oracleHome, String version)
  {
    s_emdUrl = emdUrl;
    s_oracleHome = oracleHome;
    s_version = version;
  }

  /**
   * Sets the installation the local agent shakes hands with.
   */
  public static void setHandshakeHost(LocalEMDHandshakeHost host)
  {
    s_handshakeHost = host;
  }

  /** A client of the agent at the URL. */
  public static EMDClient createRemoteEMDClient(String emdUrl) throws RemoteOperationException
  {
    if (emdUrl == null)
      throw new RemoteOperationException("No agent URL");
    try
    {
      return new EMDClient(new URL(emdUrl));
    }
    catch (MalformedURLException e)
    {
      throw new RemoteOperationException("Invalid agent URL " + emdUrl + ": " + e.getMessage());
    }
  }

  /**
   * Runs the command on the agent's host and answers its output (standard output and error)
   * and exit value.
   */
  public RemoteOperationInputStream remoteOperation(String hostCred, String portCred, String cmd,
                                                    String[] args, InputStream stdin)
    throws RemoteOperationException, CommException, IOException
  {
    return answer(post(query("run", hostCred, portCred, cmd, args), stdin, -1));
  }

  /**
   * Asks the agent to run the command for the step; unless synchronous, the agent answers one
   * byte at once, and a refusal is thrown by the first read.
   */
  public InputStream remoteOperation(String hostCred, String portCred, String cmd, String[] args,
                                     InputStream stdin, boolean synchronous, int stepId,
                                     boolean captureStderr)
    throws RemoteOperationException, CommException, IOException
  {
    if (synchronous)
      return remoteOperation(hostCred, portCred, cmd, args, stdin);
    return acknowledgement(post(query("runAsync", hostCred, portCred, cmd, args)
      + "&stepId=" + stepId + "&captureStderr=" + captureStderr, stdin, -1));
  }

  /**
   * Asks the agent to fetch the file of the agent at srcEmdUrl into destFilePath, for the step.
   */
  public void fileFromRemoteEMD(String destHostCred, String destPortCred, String destFilePath,
                                String srcEmdUrl, String srcHostCred, String srcPortCred,
                                String srcFilePath, int stepId)
    throws RemoteOperationException, CommException, IOException
  {
    acknowledgement(post(query("fileFromRemote", destHostCred, destPortCred, null, null)
      + param("destFile", destFilePath) + param("srcUrl", srcEmdUrl)
      + param("srcHostCred", srcHostCred) + param("srcPortCred", srcPortCred)
      + param("srcFile", srcFilePath) + "&stepId=" + stepId, null, -1)).read();
  }

  /**
   * Asks the agent to run srcReq on the agent at srcEmdUrl and pipe its output into destReq,
   * for the step.
   */
  public void pipedRemoteOps(String srcEmdUrl, RemoteOperationReq srcReq,
                             RemoteOperationReq destReq, int stepId)
    throws RemoteOperationException, CommException, IOException
  {
    StringBuffer query = new StringBuffer(query("piped", destReq.m_hostCred, destReq.m_portCred,
                                                destReq.m_cmd, destReq.m_args));
    query.append(param("srcUrl", srcEmdUrl)).append(param("srcHostCred", srcReq.m_hostCred))
         .append(param("srcPortCred", srcReq.m_portCred)).append(param("srcCmd", srcReq.m_cmd))
         .append(param("srcInput", srcReq.m_stdin)).append("&stepId=").append(stepId);
    for (int i = 0; srcReq.m_args != null && i < srcReq.m_args.length; i++)
      query.append(param("srcArg", srcReq.m_args[i]));
    acknowledgement(post(query.toString(), null, -1)).read();
  }

  /** The bytes of a file on the agent's host. */
  public InputStream remoteGet(String hostCred, String portCred, String remoteFile)
    throws RemoteOperationException, CommException, IOException
  {
    return answer(post(query("get", hostCred, portCred, null, null) + param("file", remoteFile),
                       null, -1));
  }

  /** Stores a local file at remoteFile on the agent's host. */
  public RemoteOperationInputStream remotePut(String hostCred, String portCred, String localFile,
                                              String remoteFile)
    throws RemoteOperationException, CommException, IOException
  {
    InputStream in = new FileInputStream(localFile);
    try
    {
      return remotePut(hostCred, portCred, in, new java.io.File(localFile).length(), remoteFile);
    }
    finally
    {
      in.close();
    }
  }

  /** Stores length bytes of the stream at remoteFile on the agent's host. */
  public RemoteOperationInputStream remotePut(String hostCred, String portCred, InputStream data,
                                              long length, String remoteFile)
    throws RemoteOperationException, CommException, IOException
  {
    return answer(post(query("put", hostCred, portCred, null, null) + param("file", remoteFile),
                       data, length));
  }

  private static String query(String op, String hostCred, String portCred, String cmd,
                              String[] args) throws UnsupportedEncodingException
  {
    StringBuffer query = new StringBuffer("op=" + op);
    query.append(param("hostCred", hostCred)).append(param("portCred", portCred))
         .append(param("cmd", cmd));
    for (int i = 0; args != null && i < args.length; i++)
      query.append(param("arg", args[i]));
    return query.toString();
  }

  private static String param(String name, String value) throws UnsupportedEncodingException
  {
    return value == null ? "" : "&" + name + "=" + URLEncoder.encode(value, "UTF-8");
  }

  /**
   * Posts the operation with the body (length bytes, or all of it when negative); transport
   * failures are CommExceptions.
   */
  private HttpURLConnection post(String query, InputStream body, long length)
    throws CommException
  {
    try
    {
      String url = m_url.toString();
      HttpURLConnection http = (HttpURLConnection) new URL(
        url + (url.indexOf('?') < 0 ? "?" : "&") + query).openConnection();
      http.setRequestMethod("POST");
      http.setDoOutput(true);
      OutputStream out = http.getOutputStream();
      byte[] buf = new byte[8192];
      long left = length < 0 ? Long.MAX_VALUE : length;
      int n;
      while (body != null && left > 0
             && (n = body.read(buf, 0, (int) Math.min(buf.length, left))) >= 0)
      {
        out.write(buf, 0, n);
        left -= n;
      }
      out.close();
      http.getResponseCode();
      return http;
    }
    catch (IOException e)
    {
      throw new CommException("Could not reach the agent at " + m_url + ": " + e);
    }
  }

  /** The agent's answer, or its refusal as a RemoteOperationException. */
  private static RemoteOperationInputStream answer(HttpURLConnection http)
    throws RemoteOperationException, IOException
  {
    if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
      throw new RemoteOperationException(errorText(http));
    String exit = http.getHeaderField(EXIT_VALUE_HEADER);
    return new RemoteOperationInputStream(http.getInputStream(),
                                          exit == null ? 0 : Integer.parseInt(exit));
  }

  /** The agent's one-byte acknowledgement, or a stream whose first read throws its refusal. */
  private static RemoteOperationInputStream acknowledgement(HttpURLConnection http)
    throws IOException
  {
    if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
      return new RemoteOperationInputStream(errorText(http));
    byte[] ack = http.getInputStream().readAllBytes();
    if (ack.length == 0)
      return new RemoteOperationInputStream("Premature EOF encountered");
    return new RemoteOperationInputStream(new ByteArrayInputStream(ack), 0);
  }

  private static String errorText(HttpURLConnection http) throws IOException
  {
    InputStream err = http.getErrorStream();
    if (err == null)
      return "Agent answered " + http.getResponseCode();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    err.transferTo(text);
    return text.toString("UTF-8");
  }
}
