/*
 * Runs job steps from the repository on one daemon thread: run waits for a valid repository, then
 * calls runNextStep until destroy sets the exit flag and interrupts it. Each pass returns
 * suspended steps and executions whose time is up to scheduled, claims one ready step by marking
 * it running, reads its parameters and commits, and only then runs the step's command through
 * runStep, which records the outcome on the same connection. A pass that finds no step, or that
 * throws, is followed by a sleep of the poll interval; after a step runs the next pass starts at
 * once.
 */
package oracle.sysman.emdrep.jobs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.Service;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * The job dispatcher: a thread that takes the steps that are ready to run from the repository,
 * one at a time, runs each step's command with a CommandManager of its own, and records the
 * step's result: completed, failed, scheduled again (retry), or waiting on the agent that runs
 * its asynchronous operation. Steps and executions suspended for a time are made ready again
 * when it is up.
 * It looks for steps every em.jobs.poll_interval seconds (5).
 */
public class Dispatcher extends Thread implements Service
{
  static Category s_log = Category.getInstance(Dispatcher.class.getName());

  private ServletContext m_ctx;
  private ConnectionService m_connSvc;
  private int m_pollInterval;
  /**
   * Volatile so the loop in run sees the flag that destroy sets from another thread.
   */
  private volatile boolean m_exit = false;

  public void init(ServletContext ctx)
  {
    m_ctx = ctx;
    m_connSvc = (ConnectionService) ServiceUtil.getService(ctx, ConnectionService.class.getName());
    // Seconds between polls, default 5; also the least delay before a retried step runs again, as
    // runStep sets its next scheduled_time from it.
    m_pollInterval = ConfigManager.getInstance(ctx).getIntProperty("em.jobs.poll_interval", 5);
    setName("JobDispatcher");
    // A daemon thread does not keep the JVM alive at shutdown.
    setDaemon(true);
  }

  public void destroy()
  {
    m_exit = true;
    // The interrupt wakes a sleeping loop at once, and the InterruptedException then ends run.
    interrupt();
  }

  public void run()
  {
    // No step is taken until the connection service reports a valid repository.
    m_connSvc.blockUntilValid();
    while (!m_exit)
    {
      try
      {
        // Sleeps only when no step was ready, so a backlog runs back to back; the long
        // multiplication turns 5 s into 5000 ms without int overflow for large intervals.
        if (!runNextStep())
          Thread.sleep(m_pollInterval * 1000L);
      }
      catch (InterruptedException e)
      {
        return;
      }
      catch (Exception e)
      {
        // Any other failure is logged and the loop pauses one interval before trying again rather
        // than repeating the error without a break.
        s_log.error("Job dispatcher error: " + e, e);
        try
        {
          Thread.sleep(m_pollInterval * 1000L);
        }
        catch (InterruptedException ie)
        {
          return;
        }
      }
    }
  }

  /**
   * Runs the next ready step, if there is one.
   * @return whether a step ran
   */
  boolean runNextStep() throws SQLException
  {
    Connection conn = m_connSvc.getPrivateConnectionWait();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String[] step = new String[6];
    Properties params = new Properties();
    try
    {
      // Steps whose suspension has expired go back to scheduled; a step suspended with no end time
      // has a NULL suspended_until, which never satisfies <=, so it stays suspended.
      stmt = conn.prepareStatement("UPDATE mgmt_job_execution SET step_status = ?, "
        + "suspended_until = NULL WHERE step_status = ? AND suspended_until <= clock_timestamp()");
      stmt.setInt(1, JobEngine.STEP_SCHEDULED);
      stmt.setInt(2, JobEngine.STEP_SUSPENDED);
      stmt.executeUpdate();
      JDBCUtil.close(stmt);
      // The same for executions, so their steps are no longer excluded by the claim below.
      stmt = conn.prepareStatement("UPDATE mgmt_job_exec_summary SET status = 'SCHEDULED', "
        + "suspended_until = NULL WHERE status = 'SUSPENDED' AND suspended_until <= clock_timestamp()");
      stmt.executeUpdate();
      JDBCUtil.close(stmt);
      // Claims the lowest ready step_id whose execution is not suspended; SKIP LOCKED lets
      // concurrent dispatchers on the same repository pass over a row another one is claiming
      // instead of waiting, and the UPDATE marks it running and returns its columns.
      stmt = conn.prepareStatement("UPDATE mgmt_job_execution SET step_status = ?, "
        + "start_time = clock_timestamp() WHERE step_id = (SELECT s.step_id FROM "
        + "mgmt_job_execution s JOIN mgmt_job_exec_summary e ON e.execution_id = s.execution_id "
        + "WHERE s.step_status = ? AND s.scheduled_time <= clock_timestamp() AND e.status <> "
        + "'SUSPENDED' ORDER BY s.step_id LIMIT 1 FOR UPDATE OF s SKIP LOCKED) RETURNING step_id, "
        + "job_id, execution_id, command, target_name, target_type, agent_bound");
      stmt.setInt(1, JobEngine.STEP_RUNNING);
      stmt.setInt(2, JobEngine.STEP_SCHEDULED);
      rs = stmt.executeQuery();
      if (!rs.next())
      {
        // Commits the reactivation updates even when nothing is ready.
        conn.commit();
        return false;
      }
      // step holds step_id, job_id, execution_id, command, target_name and target_type, columns 1
      // to 6; agent_bound is read apart as a boolean.
      for (int i = 0; i < step.length; i++)
        step[i] = rs.getString(i + 1);
      boolean agentBound = rs.getBoolean(7);
      JDBCUtil.close(stmt, rs);
      stmt = conn.prepareStatement("SELECT parameter_name, scalar_value FROM mgmt_job_parameter "
                                   + "WHERE execution_id = ?");
      stmt.setString(1, step[2]);
      rs = stmt.executeQuery();
      // Properties rejects null values, so a NULL scalar_value is stored as an empty string.
      while (rs.next())
        params.setProperty(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
      // Committing here makes RUNNING permanent and releases the row lock before the command runs,
      // however long it takes, so a failing command cannot undo the claim or the reactivations.
      conn.commit();
      // The step's target overrides any execution parameter of the same name.
      if (step[4] != null)
        params.setProperty("target_name", step[4]);
      if (step[5] != null)
        params.setProperty("target_type", step[5]);
      // step_id is parsed from its text form, so it must be a number that fits in an int.
      runStep(conn, Integer.parseInt(step[0]), step[1], step[2], step[3], agentBound, params);
      return true;
    }
    finally
    {
      JDBCUtil.close(conn, stmt, rs);
    }
  }

  private void runStep(Connection conn, int stepId, String jobId, String execId, String command,
                       boolean agentBound, Properties params) throws SQLException
  {
    CommandManager mgr = new CommandManager(m_ctx, m_connSvc, jobId, execId, stepId, agentBound);
    int[] result;
    try
    {
      // The command column names a class with a no-argument constructor implementing CommandImpl;
      // a missing class, failed construction or wrong type is caught below like an error the
      // command throws.
      result = ((CommandImpl) Class.forName(command).newInstance()).execute(mgr, params);
    }
    catch (Exception e)
    {
      s_log.error("Step " + stepId + " failed: " + e, e);
      // Rolling back first discards uncommitted work on this connection, so the appended error
      // text is committed only together with the failed status below.
      JDBCUtil.forceTransactionRollback(conn);
      JobEngine.instance().writeOutput(conn, stepId, e.toString());
      result = new int[] { JobEngine.STEP_FAILED, 0 };
    }
    // A requested asynchronous operation replaces the command's result, even a failure, with
    // STEP_AGENT so the step waits on the agent.
    if (mgr.wasAsyncOpRequested())
      result = new int[] { JobEngine.STEP_AGENT, 0 };
    if (s_log.isInfoEnabled())
      s_log.info("Step " + stepId + " ended with status " + result[0] + ", code " + result[1]);
    // scheduled_time becomes now plus the poll interval (5 s by default), which delays a step
    // returned as scheduled, a retry, by at least one interval; the step_status = RUNNING
    // condition leaves the row untouched if its status was changed from RUNNING while the command
    // ran.
    PreparedStatement stmt = conn.prepareStatement("UPDATE mgmt_job_execution SET step_status = ?, "
      + "status_code = ?, emd_url = ?, end_time = clock_timestamp(), scheduled_time = "
      + "clock_timestamp() + ? * interval '1 second' WHERE step_id = ? AND step_status = ?");
    try
    {
      stmt.setInt(1, result[0]);
      stmt.setInt(2, result[1]);
      stmt.setString(3, mgr.getAsyncEmdUrl());
      stmt.setInt(4, m_pollInterval);
      stmt.setInt(5, stepId);
      stmt.setInt(6, JobEngine.STEP_RUNNING);
      stmt.executeUpdate();
      conn.commit();
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }
}
