/*
 * Job steps are run through a Dispatcher against an AgentStandIn on a fresh repository state. The
 * class setup inserts two host targets, a job with one execution, and that execution's command and
 * args parameters; every test depends on it. dispatch inserts a step row and calls runNextStep
 * until it returns false, then the test reads the row's columns back as text. The nested commands
 * run inside the dispatcher and pass what they saw through the static s_seen, so tests read it
 * only after dispatch returns.
 */
package oracle.sysman.emdrep.jobs;

import static oracle.sysman.test.Repository.sql;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.job.dtd.Parameter;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.emd.agent.AgentStandIn;
import oracle.sysman.emdrep.dbjava.loader.XMLLoader;
import oracle.sysman.emdrep.receiver.FxferRecv;
import oracle.sysman.test.Repository;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Steps run by the Dispatcher, with commands of the program's own and of the test's, against
 * an agent stand-in.
 */
public class JobDispatchTest
{
  /**
   * Appended to target names and job and execution ids so this run's rows do not clash with rows
   * left by earlier runs.
   */
  private static final String RUN = Long.toString(System.currentTimeMillis());
  private static AgentStandIn s_agent;
  private static File s_receiveDir;
  private static ConnectionService s_connSvc;
  private static Dispatcher s_dispatcher;
  /** What the last test command saw: its manager and results. */
  static CommandManager s_mgr;
  /**
   * Each command that sets it replaces the whole array.
   */
  static Object[] s_seen;

  @BeforeClass
  public static void start() throws Exception
  {
    s_receiveDir = Files.createTempDirectory("recv").toFile();
    s_agent = new AgentStandIn(0, s_receiveDir);
    Repository.newState();
    ServletContext ctx = Repository.services();
    // Kept so it can be destroyed at the end and handed to the CommandManager built in the last
    // test.
    s_connSvc = (ConnectionService) ctx.getAttribute(ConnectionService.class.getName());
    s_dispatcher = new Dispatcher();
    // The dispatcher needs init with the services' context before runNextStep is called.
    s_dispatcher.init(ctx);
    sql("INSERT INTO mgmt_targets (target_name, target_type, emd_url) VALUES ('host" + RUN + "', 'host', 'http://127.0.0.1:"
        + s_agent.getPort() + "/emd/main/'), ('down" + RUN + "', 'host', 'http://127.0.0.1:9/emd/main/')",
        "INSERT INTO mgmt_job VALUES ('J" + RUN + "', 'test', 'jobowner')",
        "INSERT INTO mgmt_job_exec_summary (execution_id, job_id) VALUES ('E" + RUN + "', 'J" + RUN + "')",
        "INSERT INTO mgmt_job_parameter VALUES ('J" + RUN + "', 'E" + RUN + "', 'command', '/bin/echo'), "
        + "('J" + RUN + "', 'E" + RUN + "', 'args', 'hello world')");
  }

  @AfterClass
  public static void stop()
  {
    s_agent.stop();
    s_connSvc.destroy();
  }


  private static String query(String sql) throws Exception
  {
    // A new connection for each query, committed and closed, so an INSERT ... RETURNING run
    // through here is visible to the dispatcher's own connections.
    Connection conn = Repository.connect();
    ResultSet rs = conn.createStatement().executeQuery(sql);
    String value = rs.next() ? rs.getString(1) : null;
    conn.commit();
    conn.close();
    return value;
  }

  /** Adds a step of the command for the target and lets the dispatcher run it; returns its id. */
  private static String dispatch(String command, String target) throws Exception
  {
    // The target name gets RUN appended, so "unknown" becomes a name with no target row; RETURNING
    // gives the new step's id.
    String step = query("INSERT INTO mgmt_job_execution (job_id, execution_id, command, "
      + "target_name, target_type) VALUES ('J" + RUN + "', 'E" + RUN + "', '" + command + "', '"
      + target + RUN + "', 'host') RETURNING step_id");
    while (s_dispatcher.runNextStep())
      ;
    return step;
  }

  private static String step(String column, String step) throws Exception
  {
    // Values come back as text, so the tests compare statuses as strings such as "6".
    return query("SELECT " + column + " FROM mgmt_job_execution WHERE step_id = " + step);
  }

  /** Reports an end of stream without a message, as a broken agent connection gives. */
  public static class EndOfStreamCommand implements CommandImpl
  {
    public int[] execute(oracle.sysman.emSDK.job.CommandManager mgr, Properties params)
    {
      // The handler's pair becomes the step's result; the test expects 3 and 4, with only the
      // exception's class name as output.
      return mgr.handleIOException(new EOFException());
    }
  }

  @Test
  public void remoteCommandStepRecordsOutputStatusAndTarget() throws Exception
  {
    // RemoteOsCommand runs the execution's command and args parameters, so the output is echo's
    // line.
    String step = dispatch(RemoteOsCommand.class.getName(), "host");
    assertEquals("6", step("step_status", step));
    assertEquals("0", step("status_code", step));
    assertEquals("hello world\n", step("output", step));
    assertEquals("host" + RUN, query("SELECT target_name FROM mgmt_job_step_targets WHERE step_id = " + step));

    // No target row exists for this name, which the test expects as status 3, code 4 and "does not
    // exist".
    step = dispatch(RemoteOsCommand.class.getName(), "unknown");
    assertEquals("3", step("step_status", step));
    assertEquals("4", step("status_code", step));
    assertTrue(step("output", step).indexOf("does not exist") >= 0);

    // The down target differs from the unknown one by its code, 5, and the message about reaching
    // the agent.
    step = dispatch(RemoteOsCommand.class.getName(), "down");
    assertEquals("3", step("step_status", step));
    assertEquals("5", step("status_code", step));
    assertTrue(step("output", step).indexOf("Could not reach the agent") >= 0);

    // An EOFException without a message gets the same 3 and 4 pair as the unknown target.
    step = dispatch(EndOfStreamCommand.class.getName(), "host");
    assertEquals("3", step("step_status", step));
    assertEquals("4", step("status_code", step));
    assertEquals("java.io.EOFException", step("output", step));
  }

  /** Asks the agent to run the command asynchronously, then asks again for the same step. */
  public static class AsyncCommand implements CommandImpl
  {
    public int[] execute(oracle.sysman.emSDK.job.CommandManager mgr, Properties params)
      throws Exception
    {
      mgr.requestRemoteCommand("/bin/echo", new String[] { "later" }, null,
                               params.getProperty("target_name"), "host", null, null, "command");
      // The flag is cleared before the same request is repeated for the same step.
      mgr.setAsyncOpRequested(false);
      try
      {
        mgr.requestRemoteCommand("/bin/echo", new String[] { "later" }, null,
                                 params.getProperty("target_name"), "host", null, null, "command");
      }
      catch (IOException e)
      {
        s_seen = new Object[] { mgr.handleIOException(e) };
      }
      // The test still expects the row to show status 5 after dispatch, not this return value,
      // until the loader reads the agent's result.
      return new int[] { JobEngine.STEP_COMPLETED, 0 };
    }
  }

  @Test
  public void asynchronousRequestWaitsOnTheAgentUntilTheLoaderReadsItsResult() throws Exception
  {
    String step = dispatch(AsyncCommand.class.getName(), "host");
    assertArrayEquals("duplicate step id", new int[] { 5, 0 }, (int[]) s_seen[0]);
    assertEquals("5", step("step_status", step));
    // The step records the URL of the agent that holds the asynchronous request.
    assertEquals("http://127.0.0.1:" + s_agent.getPort() + "/emd/main/", step("emd_url", step));
    File upload = new File(s_receiveDir, "90000000001.xml");
    for (int i = 0; i < 100 && !upload.exists(); i++)
      Thread.sleep(100);
    FxferRecv.startStandalone(s_receiveDir);
    Connection conn = Repository.connect();
    // The loader runs as a Runnable on its own thread with its own connection, so the test can
    // poll the step meanwhile.
    Thread loader = new Thread(new XMLLoader(conn, null));
    loader.start();
    // Polls up to 10 seconds for the loaded result to move the step on.
    for (int i = 0; i < 100 && !"6".equals(step("step_status", step)); i++)
      Thread.sleep(100);
    // interrupt ends the loader thread, and join waits for it before its connection is closed.
    loader.interrupt();
    loader.join();
    conn.close();
    assertEquals("6", step("step_status", step));
    assertEquals("0", step("status_code", step));
    assertEquals("later\n", step("output", step));
    // Loading the result changes status, code and output, but not the command column.
    assertEquals("the row's other columns stay", AsyncCommand.class.getName(), step("command", step));
  }

  /** Puts a file on the target's host and gets it back. */
  public static class FileCommand implements CommandImpl
  {
    public int[] execute(oracle.sysman.emSDK.job.CommandManager mgr, Properties params)
      throws Exception
    {
      File file = File.createTempFile("agentfile", ".txt");
      byte[] data = "file content".getBytes();
      int put = mgr.putFile(params.getProperty("target_name"), "host",
                            new ByteArrayInputStream(data), data.length, file.getPath(), null, null);
      byte[] back = mgr.getFile(params.getProperty("target_name"), "host", file.getPath(), null, null)
                       .readAllBytes();
      // Holds the put's return value, the bytes now on disk, and the bytes getFile returned.
      s_seen = new Object[] { new Integer(put), new String(Files.readAllBytes(file.toPath())),
                              new String(back) };
      return new int[] { JobEngine.STEP_COMPLETED, 0 };
    }
  }

  @Test
  public void filesMoveThroughTheAgent() throws Exception
  {
    dispatch(FileCommand.class.getName(), "host");
    assertArrayEquals(new Object[] { new Integer(0), "file content", "file content" }, s_seen);
  }

  /** Adds a parameter, reads the owner's context, and suspends the step for a minute. */
  public static class RepositoryCommand implements CommandImpl
  {
    public int[] execute(oracle.sysman.emSDK.job.CommandManager mgr, Properties params)
      throws Exception
    {
      mgr.addJobParams(new Parameter[] { new Parameter("added", "value1") });
      Connection conn = mgr.getJobOwnerConnection();
      // current_setting reads a session setting; on the owner's connection the test expects
      // 'em.user' to be jobowner, the owner given in the job row.
      ResultSet rs = conn.createStatement().executeQuery("SELECT current_setting('em.user')");
      rs.next();
      s_seen = new Object[] { rs.getString(1) };
      conn.close();
      // 60000 ms; the test checks for more than 50 seconds ahead, which leaves 10 seconds for the
      // time between this call and the check.
      mgr.suspendJob(false, 60000);
      return new int[] { JobEngine.STEP_COMPLETED, 0 };
    }
  }

  @Test
  public void repositoryChangesOfACommand() throws Exception
  {
    String step = dispatch(RepositoryCommand.class.getName(), "host");
    assertEquals("jobowner", s_seen[0]);
    assertEquals("value1", query("SELECT scalar_value FROM mgmt_job_parameter WHERE execution_id = 'E"
                                 + RUN + "' AND parameter_name = 'added'"));
    // The command returned a completed pair, yet the suspension decides the step's status.
    assertEquals("suspended, not completed", "4", step("step_status", step));
    assertEquals("t", query("SELECT suspended_until > now() + interval '50 seconds' FROM "
                            + "mgmt_job_execution WHERE step_id = " + step));
  }

  /** Suspends its execution for a second. */
  public static class SuspendCommand implements CommandImpl
  {
    public int[] execute(oracle.sysman.emSDK.job.CommandManager mgr, Properties params)
      throws Exception
    {
      mgr.suspendJob("wait", null, null, 1000);
      return new int[] { JobEngine.STEP_COMPLETED, 0 };
    }
  }

  @Test
  public void executionSuspendedForAPeriodRunsItsStepAfterIt() throws Exception
  {
    sql("INSERT INTO mgmt_job_exec_summary (execution_id, job_id) VALUES ('S" + RUN + "', 'J" + RUN + "')");
    // Steps of the new S execution have no target.
    String insert = "INSERT INTO mgmt_job_execution (job_id, execution_id, command) VALUES ('J"
      + RUN + "', 'S" + RUN + "', '" + SuspendCommand.class.getName() + "') RETURNING step_id";
    // The first step runs and suspends its whole execution for 1000 ms.
    query(insert);
    while (s_dispatcher.runNextStep())
      ;
    // The second step of the same execution is added only after the suspension started, so it has
    // to wait.
    String step = query(insert);
    while (s_dispatcher.runNextStep())
      ;
    assertEquals("waits for the period", "1", step("step_status", step));
    // 1100 ms passes the 1000 ms suspension by 100 ms.
    Thread.sleep(1100);
    while (s_dispatcher.runNextStep())
      ;
    assertEquals("6", step("step_status", step));
  }

  @Test
  public void remoteOperationErrorsAreClassified() throws Exception
  {
    String step = query("INSERT INTO mgmt_job_execution (job_id, execution_id, command) VALUES ('J"
                        + RUN + "', 'E" + RUN + "', 'none') RETURNING step_id");
    // Built directly rather than through the dispatcher, with the step id parsed from the
    // RETURNING result.
    CommandManager mgr = new CommandManager(null, s_connSvc, "J" + RUN, "E" + RUN,
                                            Integer.parseInt(step), false);
    // The repository-contact message maps to 1 and 0 and leaves the async flag false.
    assertArrayEquals(new int[] { 1, 0 }, mgr.handleRemoteOperationErrors(
      "x: Can't run an asynchronous remoteOp while not in contact with repository"));
    assertFalse(mgr.wasAsyncOpRequested());
    assertArrayEquals(new int[] { 5, 0 }, mgr.handleRemoteOperationErrors(
      AgentStandIn.class.getName() + ": Asynchronous remoteOp has duplicate step id"));
    assertTrue(mgr.wasAsyncOpRequested());
    assertArrayEquals(new int[] { 1, 0 }, mgr.handleRemoteOperationErrors("Premature EOF encountered"));
    assertFalse(mgr.wasAsyncOpRequested());
    // A message matching no known case gives 3 and 4 and is stored as the step's output.
    assertArrayEquals(new int[] { 3, 4 }, mgr.handleRemoteOperationErrors("disk on fire"));
    assertEquals("disk on fire", step("output", step));
  }
}
