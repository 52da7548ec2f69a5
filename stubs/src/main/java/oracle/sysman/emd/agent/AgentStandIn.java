/*
 * Stand-in for the agent, the program on each host that runs the server's remote operations.
 * It speaks the protocol of EMDClient (one POST per operation, see there) and does the work for
 * real on this machine: runs commands, reads and writes files, and runs asynchronous requests
 * in the background. It logs their results and, given a receive directory, hands each back as an
 * upload file of the step's MGMT_JOB_EXECUTION row for the upload loader. Credentials are not
 * checked.
 *
 *   java -cp 'target/classes:target/lib/*' oracle.sysman.emd.agent.AgentStandIn <port> [<receive dir>]
 *
 * serves http://localhost:<port>/emd/main/.
 */
package oracle.sysman.emd.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.emd.comm.RemoteOperationInputStream;
import oracle.sysman.emdrep.jobs.JobEngine;

public class AgentStandIn implements HttpHandler
{
  static final String DUPLICATE_STEP = "Asynchronous remoteOp has duplicate step id";

  private Set m_steps = new HashSet();
  private HttpServer m_server;
  private File m_receiveDir;

  /**
   * Starts an agent on the port (0 for any) of this host; the results of asynchronous requests
   * go to the receive directory, or with null only to the log.
   */
  public AgentStandIn(int port, File receiveDir) throws IOException
  {
    m_receiveDir = receiveDir;
    m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    m_server.createContext("/emd/main", this);
    m_server.start();
  }

  public int getPort()
  {
    return m_server.getAddress().getPort();
  }

  public void stop()
  {
    m_server.stop(0);
  }

  public static void main(String[] args) throws IOException
  {
    AgentStandIn agent = new AgentStandIn(Integer.parseInt(args[0]),
                                          args.length > 1 ? new File(args[1]) : null);
    System.out.println("Agent at http://localhost:" + agent.getPort() + "/emd/main/");
  }

  public void handle(HttpExchange exchange) throws IOException
  {
    Map params = parse(exchange.getRequestURI().getRawQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    String op = first(params, "op");
    try
    {
      if ("run".equals(op))
      {
        Object[] result = runCommand(command(params, "cmd", "arg"), body);
        reply(exchange, 200, (byte[]) result[1], (Integer) result[0]);
      }
      else if ("get".equals(op))
        reply(exchange, 200, Files.readAllBytes(new File(first(params, "file")).toPath()), null);
      else if ("put".equals(op))
      {
        Files.write(new File(first(params, "file")).toPath(), body);
        reply(exchange, 200, new byte[0], new Integer(0));
      }
      else if ("runAsync".equals(op) || "fileFromRemote".equals(op) || "piped".equals(op))
        async(exchange, op, params, body);
      else
        reply(exchange, 400, ("Unknown operation " + op).getBytes("UTF-8"), null);
    }
    catch (Exception e)
    {
      reply(exchange, 500, e.toString().getBytes("UTF-8"), null);
    }
  }

  /** Accepts the step's request with one byte and does it in the background. */
  private void async(HttpExchange exchange, final String op, final Map params, final byte[] body)
    throws IOException
  {
    final String step = first(params, "stepId");
    synchronized (m_steps)
    {
      if (!m_steps.add(step))
      {
        reply(exchange, 500, DUPLICATE_STEP.getBytes("UTF-8"), null);
        return;
      }
    }
    reply(exchange, 200, new byte[] { '0' }, null);
    new Thread("step-" + step)
    {
      public void run()
      {
        Object[] result;
        int status = JobEngine.STEP_COMPLETED;
        try
        {
          if (op.equals("runAsync"))
            result = runCommand(command(params, "cmd", "arg"), body);
          else if (op.equals("fileFromRemote"))
          {
            InputStream in = EMDClient.createRemoteEMDClient(first(params, "srcUrl")).remoteGet(
              first(params, "srcHostCred"), first(params, "srcPortCred"), first(params, "srcFile"));
            OutputStream out = new FileOutputStream(first(params, "destFile"));
            in.transferTo(out);
            out.close();
            result = new Object[] { new Integer(0), new byte[0] };
          }
          else
          {
            List srcArgs = (List) params.get("srcArg");
            RemoteOperationInputStream src = EMDClient.createRemoteEMDClient(first(params, "srcUrl"))
              .remoteOperation(first(params, "srcHostCred"), first(params, "srcPortCred"),
                first(params, "srcCmd"), srcArgs == null ? new String[0]
                : (String[]) srcArgs.toArray(new String[srcArgs.size()]),
                new ByteArrayInputStream(first(params, "srcInput") == null ? new byte[0]
                                         : first(params, "srcInput").getBytes("UTF-8")));
            result = runCommand(command(params, "cmd", "arg"), src.readAllBytes());
          }
          System.out.println("Step " + step + " ended with " + result[0] + ": "
                             + new String((byte[]) result[1], "UTF-8"));
        }
        catch (Exception e)
        {
          System.out.println("Step " + step + " failed: " + e);
          status = JobEngine.STEP_FAILED;
          result = new Object[] { new Integer(4), e.toString().getBytes() };
        }
        try
        {
          upload(step, status, (Integer) result[0], new String((byte[]) result[1], "UTF-8"));
        }
        catch (IOException e)
        {
          System.out.println("Step " + step + " result not handed back: " + e);
        }
      }
    }.start();
  }

  /**
   * Writes the step's row as the next upload file of designator 9 in the receive directory:
   * first as .dat, which the loader does not read, then renamed. The last number is kept in
   * agent.seq there, so that the numbers go on increasing when the agent starts again.
   */
  private synchronized void upload(String step, int status, Integer code, String output)
    throws IOException
  {
    if (m_receiveDir == null)
      return;
    File seq = new File(m_receiveDir, "agent.seq");
    int number = seq.exists()
      ? Integer.parseInt(new String(Files.readAllBytes(seq.toPath())).trim()) + 1 : 1;
    Files.write(seq.toPath(), Integer.toString(number).getBytes());
    String name = "9" + String.format("%010d", new Object[] { new Integer(number) });
    File data = new File(m_receiveDir, name + ".dat");
    Files.write(data.toPath(), ("<ROWSET EMD_URL=\"http://localhost:" + getPort() + "/emd/main/\">"
      + "<MGMT_JOB_EXECUTION><STEP_ID>" + step + "</STEP_ID><STEP_STATUS>" + status
      + "</STEP_STATUS><STATUS_CODE>" + code + "</STATUS_CODE><OUTPUT>"
      + output.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
      + "</OUTPUT><END_TIME>" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
      + "</END_TIME></MGMT_JOB_EXECUTION></ROWSET>").getBytes("UTF-8"));
    data.renameTo(new File(m_receiveDir, name + ".xml"));
  }

  /** Runs the command with the input; returns {exit value, output and errors}. */
  private static Object[] runCommand(List command, byte[] input) throws Exception
  {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    OutputStream stdin = process.getOutputStream();
    stdin.write(input);
    stdin.close();
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    process.getInputStream().transferTo(output);
    return new Object[] { new Integer(process.waitFor()), output.toByteArray() };
  }

  private static List command(Map params, String cmd, String arg)
  {
    List command = new ArrayList();
    command.add(first(params, cmd));
    if (params.get(arg) != null)
      command.addAll((List) params.get(arg));
    return command;
  }

  private static void reply(HttpExchange exchange, int status, byte[] body, Integer exitValue)
    throws IOException
  {
    if (exitValue != null)
      exchange.getResponseHeaders().set(EMDClient.EXIT_VALUE_HEADER, exitValue.toString());
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static String first(Map params, String name)
  {
    List values = (List) params.get(name);
    return values == null ? null : (String) values.get(0);
  }

  /** The query's parameters, each with its values in order. */
  private static Map parse(String query) throws IOException
  {
    Map params = new HashMap();
    String[] pairs = query == null ? new String[0] : query.split("&");
    for (int i = 0; i < pairs.length; i++)
    {
      int eq = pairs[i].indexOf('=');
      String name = URLDecoder.decode(eq < 0 ? pairs[i] : pairs[i].substring(0, eq), "UTF-8");
      String value = eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8");
      List values = (List) params.get(name);
      if (values == null)
        params.put(name, values = new ArrayList());
      values.add(value);
    }
    return params;
  }
}
