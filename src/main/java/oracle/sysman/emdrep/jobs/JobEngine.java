package oracle.sysman.emdrep.jobs;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.emSDK.job.dtd.Parameter;
import oracle.sysman.emSDK.job.dtd.Target;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
 * The job tables: jobs and their owners, executions, steps with their output and status,
 * parameters, suspension and step targets. Every method works in the caller's transaction.
 */
public class JobEngine
{
  /** Step status: ready to run (also after a retry). */
  public static final int STEP_SCHEDULED = 1;
  public static final int STEP_RUNNING = 2;
  public static final int STEP_FAILED = 3;
  public static final int STEP_SUSPENDED = 4;
  /** Step status: the agent runs the step's asynchronous operation. */
  public static final int STEP_AGENT = 5;
  public static final int STEP_COMPLETED = 6;

  private static final int OUTPUT_BUFFER_SIZE = 16384;
  private static JobEngine s_instance = new JobEngine();

  public static JobEngine instance()
  {
    return s_instance;
  }

  private static void update(Connection conn, String sql, Object[] values) throws SQLException
  {
    PreparedStatement stmt = conn.prepareStatement(sql);
    try
    {
      for (int i = 0; i < values.length; i++)
        stmt.setObject(i + 1, values[i]);
      stmt.executeUpdate();
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  /** The repository user that owns the execution's job, or null. */
  public String getJobOwner(Connection conn, String executionId) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.prepareStatement("SELECT j.job_owner FROM mgmt_job j JOIN mgmt_job_exec_summary e "
                                   + "ON e.job_id = j.job_id WHERE e.execution_id = ?");
      stmt.setString(1, executionId);
      rs = stmt.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
    finally
    {
      JDBCUtil.close(stmt, rs);
    }
  }

  /** Appends to the step's output. */
  public void writeOutput(Connection conn, int stepId, String output) throws SQLException
  {
    update(conn, "UPDATE mgmt_job_execution SET output = coalesce(output, '') || ? WHERE step_id = ?",
           new Object[] { output, new Integer(stepId) });
  }

  /** Appends to the step's error text. */
  void writeError(Connection conn, int stepId, String error) throws SQLException
  {
    update(conn, "UPDATE mgmt_job_execution SET error_output = coalesce(error_output, '') || ? "
           + "WHERE step_id = ?", new Object[] { error, new Integer(stepId) });
  }

  public Writer getOutputWriter(Connection conn, int stepId) throws IOException, SQLException
  {
    return new StepWriter(conn, stepId, false);
  }

  public Writer getErrorWriter(Connection conn, int stepId) throws IOException, SQLException
  {
    return new StepWriter(conn, stepId, true);
  }

  public int getOutputBufferSize()
  {
    return OUTPUT_BUFFER_SIZE;
  }

  /** Adds the parameters to the execution. */
  public void updateJobParameters(Connection conn, String jobId, String executionId,
                                  Parameter[] params) throws SQLException
  {
    for (int i = 0; i < params.length; i++)
      update(conn, "INSERT INTO mgmt_job_parameter (job_id, execution_id, parameter_name, "
             + "scalar_value) VALUES (?, ?, ?, ?)", new Object[] { jobId, executionId,
             params[i].getName(), params[i].getValue() });
  }

  /**
   * Suspends the step, for suspendForMs (then the dispatcher runs it again) or, with 0, until its
   * status is set back to scheduled. Asynchronous (an agent request of the step follows) suspends
   * it the same way.
   */
  public void suspendJob(Connection conn, int stepId, int suspendForMs, boolean asynchronous)
    throws SQLException
  {
    update(conn, "UPDATE mgmt_job_execution SET step_status = ?, suspended_until = CASE WHEN ? > 0 "
           + "THEN clock_timestamp() + ? * interval '1 millisecond' END WHERE step_id = ?",
           new Object[] { new Integer(STEP_SUSPENDED),
           new Integer(suspendForMs), new Integer(suspendForMs), new Integer(stepId) });
  }

  /**
   * Suspends the execution, with the reason and the name/value pairs recorded, for
   * suspendPeriodMs (then the dispatcher schedules it again) or, with 0, until its status is set
   * back to SCHEDULED.
   */
  public void suspendJob(Connection conn, String executionId, String reason, String[] names,
                         String[] values, int suspendPeriodMs) throws SQLException
  {
    update(conn, "UPDATE mgmt_job_exec_summary SET status = 'SUSPENDED', suspend_reason = ?, "
           + "suspended_until = CASE WHEN ? > 0 THEN clock_timestamp() + ? * interval "
           + "'1 millisecond' END WHERE execution_id = ?", new Object[] { reason,
           new Integer(suspendPeriodMs), new Integer(suspendPeriodMs), executionId });
    for (int i = 0; i < names.length; i++)
      update(conn, "INSERT INTO mgmt_job_suspend_params (execution_id, param_name, param_value) "
             + "VALUES (?, ?, ?)", new Object[] { executionId, names[i], values[i] });
  }

  /** Records the targets the step works on. */
  public void setStepTargets(Connection conn, int stepId, Target[] targets) throws SQLException
  {
    for (int i = 0; i < targets.length; i++)
      update(conn, "INSERT INTO mgmt_job_step_targets (step_id, target_name, target_type) "
             + "VALUES (?, ?, ?)", new Object[] { new Integer(stepId), targets[i].getName(),
             targets[i].getType() });
  }

  /** Appends what is written to the step's output or error text on each flush. */
  private class StepWriter extends Writer
  {
    private Connection m_conn;
    private int m_stepId;
    private boolean m_error;
    private StringBuffer m_buffer = new StringBuffer();

    StepWriter(Connection conn, int stepId, boolean error)
    {
      m_conn = conn;
      m_stepId = stepId;
      m_error = error;
    }

    public void write(char[] cbuf, int off, int len) throws IOException
    {
      m_buffer.append(cbuf, off, len);
      if (m_buffer.length() >= OUTPUT_BUFFER_SIZE)
        flush();
    }

    public void flush() throws IOException
    {
      if (m_buffer.length() == 0)
        return;
      try
      {
        if (m_error)
          writeError(m_conn, m_stepId, m_buffer.toString());
        else
          writeOutput(m_conn, m_stepId, m_buffer.toString());
      }
      catch (SQLException e)
      {
        throw new IOException(e.getMessage());
      }
      m_buffer.setLength(0);
    }

    public void close() throws IOException
    {
      flush();
    }
  }
}
