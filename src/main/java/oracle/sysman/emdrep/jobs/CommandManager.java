package oracle.sysman.emdrep.jobs;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.emd.comm.CommException;
import oracle.sysman.emSDK.emd.comm.EMDClient;
import oracle.sysman.emSDK.emd.comm.RemoteOperationException;
import oracle.sysman.emSDK.emd.comm.RemoteOperationInputStream;
import oracle.sysman.emSDK.emd.comm.RemoteOperationReq;
import oracle.sysman.emSDK.job.dtd.Parameter;
import oracle.sysman.emSDK.job.dtd.Target;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
 *
 * CommandManager objects are used by CommandImpl objects, when returning the
 * results of Commands they execute. The Command uses a CommandManager
 * to handle retries, command chaining, combination of standard out and
 * standard error and asynchronous commands.
 *
 * It can also be used to do intermidiate database changes with the
 * Entity Manager repository.  The Command Manager will give the
 * Command a connection which can be used to do database work in the
 * same transaction as other work done in the job process.

 * @see CommandImpl
 */

public class CommandManager implements oracle.sysman.emSDK.job.CommandManager
{
  /**
   * Tracks whether this command has handed control to the agent. Cleared on retryable errors and
   * read by the job process through wasAsyncOpRequested.
   */
  private boolean m_asyncOpRequested     = false;
  private String m_asyncEmdUrl           = null;
  private int m_stepId                   = -1;
  private String m_jobId                 = null;
  private String m_executionId           = null;
  boolean m_agentBound                   = false;
  ConnectionService m_connSrc            = null;
  ServletContext m_ctxt                  = null;
  private static final int OUTPUT_BUFFER_SIZE = 16384;
  //vector of targets for the current step.
  Vector m_stepTargets           = new Vector();
  // repository owner associated with the execution id this commmand manager services (if any)
  private String m_jobOwner              = null;

  // Various error constants
  private static final String AGENT_DISCONN_ERR = "Can't run an asynchronous remoteOp while not in contact with repository";
  /**
   * Compared against remote error messages by substring in handleRemoteOperationErrors.
   */
  private static final String DUPLICATE_STEP_ERR = "Asynchronous remoteOp has duplicate step id";
  private static final String PREMATURE_EOF_ERR = "Premature EOF encountered";


  /**
   * stepId identifies the step for output, targets and suspends. execId scopes owner lookup and
   * parameter updates.
   */
  CommandManager(ServletContext ctxt, ConnectionService src, String jobId, String execId, int stepId, boolean agentBound)
  {
    m_ctxt = ctxt;
    m_connSrc = src;
    m_jobId = jobId;
    m_executionId = execId;
    m_stepId = stepId;
    m_agentBound = agentBound;
  }

  /**
   * Gets a private connection for use by job implementations.  This private
   * connection will be returned to the pool immediately after Command execution.
   * Multiple invocations of this method within the same execute method will
   * each return their own connection.
   * @return a valid Connection object
   * @exception SQLException If a Connection could not be obtained
   */
  public Connection getConnection() throws SQLException
  {
    Connection conn = null;

    // An SQLException causes one wait for the connection source to become valid, followed by
    // exactly one retry. A second SQLException propagates unwrapped. Any other exception is
    // reported as SQLException.
    try {
      conn = m_connSrc.getPrivateConnectionWait();
    }
    catch (SQLException e) {
      m_connSrc.blockUntilValid();
      conn = m_connSrc.getPrivateConnectionWait();
    }
    catch (Exception e) {
      throw new SQLException("Could not get a private connection for Job Dispatcher.");
    }

    // A null connection is treated the same as a failure, so callers never receive null.
    if (conn == null)
      throw new SQLException("Could not get a private connection for Job Dispatcher.");

    return conn;
  }

  /**
   * Retrieves the owner for this executionId.
   */
  private String getJobOwner() throws SQLException 
  {
    // The owner is looked up once and cached. A null result is not cached, so each call would
    // query again.
    if (m_jobOwner == null) 
      {
        Connection conn = null;
        try {
          // Get valid connection, any valid connection
          conn = getConnection();
          m_jobOwner = JobEngine.instance().getJobOwner( conn, m_executionId );
        } finally {
          JDBCUtil.close(conn);
        }
      } 
   
    return m_jobOwner; 
  }
  /**
   * Gets a private connection for use by job implementations.  This private
   * connection will be returned to the pool immediately after Command execution.
   * Multiple invocations of this method within the same execute method will
   * each return their own connection. The connection will be associated with a user
   * appropriate to this command.
   * @return a valid Connection object
   * @exception SQLException If a Connection could not be obtained
   */
  public Connection getJobOwnerConnection() throws SQLException
  {
    Connection conn = null;
    // The owner lookup uses its own connection, which is closed before the owner-specific
    // connection is obtained.
    String owner=getJobOwner(); 
    try {
      conn = m_connSrc.getPrivateConnectionWait(owner);
    }
    catch (SQLException e) {
      m_connSrc.blockUntilValid();
      conn = m_connSrc.getPrivateConnectionWait(owner);
    }
    catch (Exception e) {
      throw new SQLException("Could not get a private connection for Job Worker."+e.toString());
    }

    if (conn == null)
      throw new SQLException("Could not get a private connection for Job Worker.");

    return conn;
  }

  /**
   * Gets the ServletContext associated with JobDispatcher
   */
  public ServletContext getServletContext()
  {
    return m_ctxt;
  }

  /**
   * Find the EMD Remote Port for a target.
   */
  private EMDClient locateEMD(String targetName,
                              String targetType) throws RemoteOperationException
  {
    m_asyncEmdUrl = getEMDUrl(targetName, targetType);
    return EMDClient.createRemoteEMDClient(m_asyncEmdUrl);
  }

  /**
   * Retrieves the EMD URL for a target.
   */
  private String getEMDUrl(String targetName, String targetType)
    throws RemoteOperationException
  {
    // Besides returning the URL, this records the target name and type returned by the procedure
    // as a step target. That write is committed on this connection.
    Connection conn = null;
    CallableStatement cstmt = null;
    boolean committed = false;
    try {
      conn = getConnection();
      cstmt =
        conn.prepareCall("BEGIN ?:=MGMT_JOB_ENGINE.get_emd_url(?,?,?,?);END;");
      cstmt.registerOutParameter(1, Types.VARCHAR); // EMDURL
      cstmt.setString(2, targetName);
      cstmt.setString(3, targetType);
      cstmt.registerOutParameter(4, Types.VARCHAR); // target name
      cstmt.registerOutParameter(5, Types.VARCHAR); // target type

      cstmt.execute();
      String url = cstmt.getString(1);
      String tn = cstmt.getString(4);
      String tt = cstmt.getString(5);

      if (Dispatcher.s_log.isInfoEnabled())
        Dispatcher.s_log.info("getEMDURL(): emd url is " + url);

      Target curTarget = new Target(tn, tt);
      Target []curTargets = new Target[1];
      curTargets[0] = curTarget;
      setStepTargets(conn, curTargets);
      conn.commit();
      committed = true;
      return url;
    }
    catch (SQLException e) {
      // SQL failures are reported as remote-operation failures, so callers of the remote methods
      // handle a single exception type.
      throw new RemoteOperationException(e.getMessage());
    }
    finally {
      // The rollback runs on every path that did not reach commit, including exceptions thrown
      // before the statement executed.
      if (!committed)
        JDBCUtil.forceTransactionRollback(conn);
      JDBCUtil.close(conn, cstmt);
    }
  }


  /**
   * Retrieves a Command's output
   *
   * @param cmd e.g. /usr/bin/ls
   * @param cmdArgs arguments passed to the Command
   *
   * @return the exit value of the Command; the output is stored in cmdOutput[0]
   *
   * @exception RemoteOperationException Could not return output
   */
  public int executeRemoteCommand( String cmd,
                                   String[] cmdArgs,
                                   String targetName,
                                   String targetType,
                                   String hostCred,
                                   String portCred,
                                   String dataInput,
                                   String [] cmdOutput )
    throws RemoteOperationException, CommException

  {
    int rc = -1;
    RemoteOperationInputStream roin = null;
    try {
      EMDClient emd = locateEMD(targetName, targetType);
      ByteArrayInputStream indata = null;

      if( dataInput != null )
        indata = new ByteArrayInputStream( dataInput.getBytes( "UTF8" ) );

      roin = emd.remoteOperation(hostCred, portCred,
                                              cmd, cmdArgs,indata);

      BufferedReader b = new BufferedReader(new InputStreamReader(roin, "UTF8"));

      StringBuffer sb = new StringBuffer();
      String tmpStr = null;

      // readLine drops the original line terminators and each line is rejoined with "\n". For
      // example, "a\r\nb" becomes "a\nb\n", and the last line always gains a trailing newline.
      while ((tmpStr = b.readLine()) != null)
      {
        sb.append(tmpStr);
        sb.append("\n");
        // Output of executeRemoteCommand is limited to 50K;
        // larger outputs should use asynchronous commands instead
        if (sb.length() > 50 * 1024)
            throw (new RemoteOperationException("***Output too large, use asynchronous remote op instead***"));
        
      }
      // cmdOutput must have at least one element. The exit value is read only after the stream is
      // fully consumed.
      cmdOutput[0] = sb.toString();
      rc = roin.getExitVal();
    }
    catch (IOException e) {
      throw new RemoteOperationException(e.getMessage());
    }
    finally {
      // Close failures are ignored, so they never mask the result or the original exception.
      if (roin != null)
      {
        try {
          roin.close();
        }
        catch (Exception e) {
        }
      }
    }

    return rc;
  }

  /**
   * Executes a Command directly on in Agent.
   * This method differs from <CODE>executeRemoteCommand</CODE>
   * because it is asynchornous, and it gives up control to the Agent
   * and Agent Dispatcher
   *
   * @param cmd e.g. /usr/bin/ls
   * @param cmdArgs arguments passed to the Command
   * @param cmdInput InputStream to pass to the remote command
   * @param targetName
   * @param targetType
   * @param hostCred
   * @param portCred
   * @param progressUpdateType
   *
   * @exception RemoteOperationException Issue with Async Command on Agent
   */
  public void requestRemoteCommand( String cmd,
                                    String[] cmdArgs,
                                    InputStream cmdInput,
                                    String targetName,
                                    String targetType,
                                    String hostCred, // host credential
                                    String portCred, // per credential
                                    String progressUpdateType )
    throws RemoteOperationException, CommException, IOException
  {
    // Only one asynchronous operation is allowed per command; requestEMDFileTransfer and an
    // asynchronous suspendJob enforce the same rule.
    if (m_asyncOpRequested)
      throw new RemoteOperationException("Cannot request more then one async operation per command");

    // A null progressUpdateType throws NullPointerException here. Only the exact value "command"
    // asks the agent to capture standard error.
    boolean captureErr = (progressUpdateType.equals("command"));

    EMDClient emd = null;

    // This is called outside the try, so a lookup failure happens before any stream is opened. It
    // also records the target as a step target and the URL later returned by getAsyncEmdUrl.
    emd = locateEMD( targetName, targetType );

    RemoteOperationInputStream s = null;
    try {
      // discard first byte. This is for notify if there is an error.
      s = (RemoteOperationInputStream)
        emd.remoteOperation(hostCred, portCred,
                                      cmd, cmdArgs, cmdInput,
                                      false,
                                      m_stepId, captureErr);

      // Reading the first byte is what surfaces an error the agent reports when accepting the
      // request. The byte's value is discarded.
      s.read();    
      try { s.close(); s = null; } catch (IOException ioe2) { }

      // Set only after the agent accepted the request. If read or remoteOperation throws, the flag
      // stays false and the command may request again.
      m_asyncOpRequested = true;
    }
    finally
    {
      if (s != null)
      {
        try
        {
          s.close();
        }
        catch (IOException ioe)
        {
        }
      }
    }
  }


  /**
   * Does an Async File Xfer between servers from a source EMD to a
   * destination EMD.  Destination EMD host will initiate transfer
   * and retrieve the source EMD file
   */
  public void requestEMDFileTransfer(String srcTargetName,
                                     String srcTargetType,
                                     String destTargetName,
                                     String destTargetType,
                                     String srcFilePath,
                                     String fileOperation,
                                     String[] fileOperationArgs,
                                     String fileOperationInput,
                                     String srcHostCred,
                                     String srcPortCred,
                                     String targetFilePath,
                                     String targetOp,
                                     String[] targetOpArgs,
                                     String targetHostCred,
                                     String targetPortCred)
    throws RemoteOperationException, CommException, IOException
  {
    if (m_asyncOpRequested)
      throw new RemoteOperationException("Cannot request more then one async operation per command");

    // The source URL is passed as metadata to the destination agent and is not used to connect.
    // This must come before locateEMD, so that m_asyncEmdUrl ends up holding the destination URL.
    // Both targets are recorded as step targets, source first.
    String metaData =
     getEMDUrl(srcTargetName, srcTargetType);
    EMDClient destEMD =
     locateEMD(destTargetName, destTargetType);

    // A file path pair takes precedence. A pipe needs both fileOperation and targetOp. Any other
    // combination is rejected without setting the async flag.
    if (srcFilePath != null && targetFilePath != null)
    {
      destEMD.fileFromRemoteEMD(targetHostCred,
                                 targetPortCred,
                                 targetFilePath,
                                 metaData,
                                 srcHostCred,
                                 srcPortCred,
                                 srcFilePath,
                                 m_stepId);
    }
    else if (fileOperation != null && targetOp != null)
    {
      RemoteOperationReq req =
        new RemoteOperationReq(srcHostCred, srcPortCred, fileOperation,
                               fileOperationArgs, fileOperationInput);
      RemoteOperationReq respReq =
        new RemoteOperationReq(targetHostCred, targetPortCred, targetOp, targetOpArgs, null);
      destEMD.pipedRemoteOps(metaData, req, respReq, m_stepId);
    }
    else
    {
      throw new RemoteOperationException("Currently cannot mix and match pipe and file xfer functions");
    }
    m_asyncOpRequested = true;
  }

  /**
   * Gets a file from a remote host.
   *
   * @param targetName
   * @param targetType
   * @param emdFile
   * @param hostCred
   * @param portCred
   *
   * @exception RemoteOperationException
   */
  public InputStream getFile( String targetName,
                              String targetType,
                              String emdFile,
                              String hostCred,
                              String portCred)
    throws RemoteOperationException, CommException, IOException
  {
    EMDClient emd = locateEMD(targetName, targetType);

    return emd.remoteGet(hostCred, portCred, emdFile);
  }


  /**
   * Uploads a file to a remote host. File must be locally available on EM Server.
   */
  public int putFile(String targetName, String targetType, String sourceFile,
                      String emdFile, String hostCred, String portCred)
    throws RemoteOperationException, CommException, IOException
  {
    EMDClient emd = locateEMD(targetName, targetType);

    RemoteOperationInputStream roin =
      emd.remotePut(hostCred, portCred, sourceFile, emdFile);
    try
    {
      int n = 0;
      byte[] buf = new byte[1024];
      while ((n = roin.read(buf)) >= 0);
      return roin.getExitVal();
    }
    finally {
      try {
        if (roin != null)
        {
          roin.close();
        }
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Uploads a file to a remote host.
   */
  public int putFile(String targetName, String targetType, InputStream is, long length,
                      String emdFile, String hostCred, String portCred)
    throws RemoteOperationException, CommException, IOException
  {
    EMDClient emd = locateEMD(targetName, targetType);

    RemoteOperationInputStream roin =
      emd.remotePut(hostCred, portCred, is, length, emdFile);
    try
    {
      int n = 0;
      byte[] buf = new byte[1024];

      while ((n = roin.read(buf)) >= 0);

      return roin.getExitVal();
    }
    finally {
      try {
        if (roin != null)
          roin.close();
      }
      catch (Exception e) {
      }
    }
  }


  /**
   * Writes output for the Step associated with this CommandManager's
   * execution Id
   *
   * @param output
   *
   * @exception SQLException If the output could not be recorded
   */
  public void writeOutput(String output)
    throws SQLException
  {
    Connection conn = null;
    try {
      conn = getConnection();
      // Auto-commit is turned off so the output write commits in one transaction on this private
      // connection.
      conn.setAutoCommit(false);
      writeOutput(conn, output);
      conn.commit();
    }
    finally {
      JDBCUtil.close(conn);
    }
  }

  /**
   * Writes output for the Step associated with this CommandManager's
   * execution Id using a specific Connection
   *
   * @param conn
   * @param output
   *
   * @exception SQLException If the output could not be recorded
   */
  public void writeOutput(Connection conn, String output)
  throws SQLException
  {
    JobEngine.instance().writeOutput(conn, m_stepId, output);
  }

  /**
   * Retrieves a Writer that utilizes a Connection -- Should be closed by
   * Command.
   */
  public Writer getOutputWriter(Connection conn) throws IOException, SQLException
  {
    return JobEngine.instance().getOutputWriter(conn, m_stepId);
  }


  /**
   * Retrieves a Writer that utilizes a Connection -- Should be closed by
   * Command.
   */
  public Writer getErrorWriter(Connection conn) throws IOException, SQLException
  {
    return JobEngine.instance().getErrorWriter(conn, m_stepId);
  }

  /**
   * Returns true if this CommanManager has had an Async operation
   */
  boolean wasAsyncOpRequested()
  {
    return (m_asyncOpRequested);
  }

  /**
   * Returns the output buffer size used by the job engine.
   */
  public int getOutputBufferSize()
  {
    return JobEngine.instance().getOutputBufferSize();
  }


  /**
   * Adds a list of parameters to this job.
   * This assumes no job parameters with given name exist first
   *
   * @param params
   *
   * @exception SQLException
   */
  public void addJobParams(Parameter []params)
    throws SQLException
  {
    Connection conn = null;
    try {
      conn = getConnection();
      conn.setAutoCommit(false);
      // The update runs in one transaction on a private connection, separate from any connection
      // the caller holds.
      JobEngine.instance().updateJobParameters(conn, m_jobId,
                                               m_executionId,
                                               params);
      conn.commit();
    }
    finally {
      JDBCUtil.close(conn);
    }
  }

  /**
   * Add a set of Job Parameters
   *
   * @param conn
   * @param params
   *
   * @exception SQLException
   */
  public void addJobParams(Connection conn, Parameter []params)
    throws SQLException
  {
    JobEngine.instance().updateJobParameters(conn, m_jobId,
                                             m_executionId,
                                             params);
  }

  /**
   * Suspends the current job. If the asynchronous parameter
   * to this method is true, then the first invocation of
   * requestRemoteCommand, requestCommand, requestEMDFileTransfer,
   * etc. has to occur within the same connection as the
   * suspendJob ensuring atomicity.
   *
   * In addition no invocation of the request* methods should
   * occur after the suspendJob method as the job has already
   * been suspended.
   *
   * If the asynchronous parameter is false, then no invocation of
   * the request* methods after or before the suspend should be called
   * within the same connection else the results are undeterministic.
   * (This could cause the request to get returned and result written
   * before the suspend has completed)
   *
   * @param asynchronous request to occur at the same time (set to true if say
   * request* methods are invoked before suspending the job)
   * @param suspendFor suspend this job for this many milliseconds
   * @exception RemoteOperationException There is a remote problem
   * @exception SQLException Error talking to DB
   */
  public void suspendJob(boolean asynchronous,
                         int suspendFor)
    throws RemoteOperationException, SQLException
  {
    // An asynchronous suspend counts as the command's asynchronous operation, so it cannot follow
    // one. A synchronous suspend is always allowed.
    if ((asynchronous == true) && (m_asyncOpRequested == true))
      throw new RemoteOperationException("Cannot suspend a step when an async operation has been requested");

    Connection conn = null;
    try {
      conn = getConnection();
      conn.setAutoCommit(false);
      JobEngine.instance().suspendJob(conn, m_stepId,
                                      suspendFor,
                                      asynchronous);
      conn.commit();
    }
    finally {
      JDBCUtil.close(conn);
    }

    // The flag is set only after the suspend committed, which blocks any later request* call on
    // this command.
    if (asynchronous == true)
      m_asyncOpRequested = true;
  }


  /**
   * Suspends the current job. If the asynchronous parameter
   * to this method is true, then the first invocation of
   * requestRemoteCommand, requestCommand, requestEMDFileTransfer,
   * etc. has to occur within the same connection as the
   * suspendJob ensuring atomicity.
   *
   * In addition no invocation of the request* methods should
   * occur after the suspendJob method as the job has already
   * been suspended.
   *
   * If the asynchronous parameter is false, then no invocation of
   * the request* methods after or before the suspend should be called
   * within the same connection else the results are undeterministic.
   * (This could cause the request to get returned and result written
   * before the suspend has completed)
   *
   * @param asynchronous request to occur at the same time (set to true if say
   * request* methods are invoked before suspending the job)
   * @exception RemoteOperationException There is a remote problem
   * @exception SQLException Error talking to DB
   */
  public void suspendJob(boolean asynchronous)
    throws RemoteOperationException, SQLException
  {
    suspendJob(asynchronous, 0);
  }

  /**
   * Suspends the current job for no longer then suspendPeriod
   * milliseconds waiting for a callback with either the
   * reason field matching reason, or a parameter name/value
   * combinations matching a name,value in paramNames/paramValues.
   *
   * Multiple parameter name/values pairs are allowed
   *
   * @param reason the value of reason expected
   * @param paramNames parameter names to check against
   * @param paramValues parameter values corresponding to paramNames
   * @param suspendPeriod maximum suspend period in milliseconds
   * @exception SQLException Error talking to DB
   * @exception RemoteOperationException Could not suspend job
   */
  public void suspendJob(String reason, String []paramNames,
                         String []paramValues, int suspendPeriod)
    throws RemoteOperationException, SQLException
  {
    Connection conn = null;

    // Null name or value arrays are treated as empty. Only their lengths are compared, so two
    // nulls pass.
    if (paramNames == null)
      paramNames = new String[] {};

    if (paramValues == null)
      paramValues = new String[] {};

    if (paramNames.length != paramValues.length)
      throw new RemoteOperationException("The param names and param values must be equal in size");

    try {
      conn = getConnection();
      conn.setAutoCommit(false);
      // This overload suspends by execution id, while the others suspend by step id.
      JobEngine.instance().suspendJob(conn, m_executionId,
                                      reason, paramNames, paramValues,
                                      suspendPeriod);
      conn.commit();
    }
    finally {
      JDBCUtil.close(conn);
    }
  }

  /**
   * Returns the step which Id this CommandManager belongs to
   */
  public int getStepId()
  {
    return m_stepId;
  }

  /**
   * Returns the execution Id this command manager is used for
   */
  public String getExecutionId()
  {
    return m_executionId;
  }

  /**
   * Returns the job Id this command manager is used for
   */
  public String getJobId()
  {
    return m_jobId;
  }

  /**
   * Returns the URL of the last EMD URL used for the remote operation, null
   * if none was used
   * Returns null if no async Operation was requested / performed.
   */
  String getAsyncEmdUrl()
  {
    // The URL is recorded by every target lookup, including synchronous ones such as getFile, but
    // it is exposed only after an asynchronous operation was requested.
    return (m_asyncOpRequested ? m_asyncEmdUrl : null);
  }

  /**
   * Sets a flag to indicate that an asychronous operation was requested
   *
   * @param asyncRequested
   */
  public void setAsyncOpRequested(boolean asyncRequested)
  {
    m_asyncOpRequested = asyncRequested;
  }

  /** Utility method to handle remote errors in a consistent fashion
  * @Param Error message
  * @Return return code for CommandImpl
  */
  public int[] handleRemoteOperationErrors(String errMsg)
  {
    // Errors are classified by substring match against the constant messages, so a change to the
    // agent's wording falls through to the generic branch.
    if (errMsg.indexOf(AGENT_DISCONN_ERR) >= 0)
    {
      //does not matter whether agent bound is set or not
      if (Dispatcher.s_log.isInfoEnabled())
        Dispatcher.s_log.info("Agent has not yet successfully " +
                              "sent a startup notification; retrying");
      // Cleared so that the retried command may request its asynchronous operation again.
      m_asyncOpRequested = false;
      return (new int[] {JobEngine.STEP_SCHEDULED, 0});
    }
    else if (errMsg.indexOf(DUPLICATE_STEP_ERR) >= 0)
    {
      if (Dispatcher.s_log.isInfoEnabled())
        Dispatcher.s_log.info("Agent has already received this request.");
      // The agent already holds this step's request, so the command is treated as having issued it
      // and is not retried.
      m_asyncOpRequested = true;
      return (new int[] {JobEngine.STEP_AGENT, 0});
    }
    else if (errMsg.indexOf(PREMATURE_EOF_ERR) >= 0)
    {
      if (Dispatcher.s_log.isInfoEnabled())
        Dispatcher.s_log.info("Received Premature EOF from agent, will retry");
      m_asyncOpRequested = false;
      return (new int[] {JobEngine.STEP_SCHEDULED, 0});
    }
    // For any unrecognized error, the message is written as step output. A failure to write it is
    // ignored so the return codes are still returned.
    m_asyncOpRequested = false;
    try
    {
      writeOutput(errMsg);
    }
    catch (SQLException se1)
    {
      //do nothing!
    }
    return (new int[] {JobEngine.STEP_FAILED, 4});
  }

  /**
  *  Utility method to return a common set oferrors with remote operations
  */
  public int []handleRemoteOperationException(RemoteOperationException roe)
  {
    String errMsg = roe.getErrMsg();
    return handleRemoteOperationErrors(errMsg);
  }

  public int []handleCommException(CommException se)
  {
    // For agent-bound commands, a communication failure takes the retry result used for the
    // disconnect case, and nothing is written to the output. Otherwise the message is recorded and
    // a distinct code pair is returned.
    if (m_agentBound)
    {
      m_asyncOpRequested = false;
      return (new int[] {JobEngine.STEP_SCHEDULED, 0});
    }
    try
    {
      writeOutput(se.getMessage());
    }
    catch (SQLException se1)
    {
      //do nothing!
    }
    return (new int[] {JobEngine.STEP_FAILED, 5});
  }

  public int []handleIOException(IOException e)
  {
    // an exception without a message, such as an end of stream, is named by its class
    String errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
    return handleRemoteOperationErrors(errMsg);
  }


  /**
  * Sets up the list of targets that this step touches. The information is
  * used in step overview reports
  * @param targets list of targets
  */
  public void setStepTargets(Connection conn, Target []targets)
    throws SQLException
  {
    // The caller owns the transaction on conn. The in-memory list is appended even before commit,
    // and duplicate targets are kept.
    JobEngine.instance().setStepTargets(conn, m_stepId, targets);
    for(int i =0; i < targets.length; i++)
      m_stepTargets.addElement(targets[i]);
  }


  /**
  * Sets up the list of targets that this step touches. The information is
  * used in step overview reports
  * @param targets list of targets
  */
  public void setStepTargets(Target []targets)
    throws SQLException
  {
    Connection conn = null;
    try {
      conn = getConnection();
      setStepTargets(conn, targets);
      conn.commit();
    }
    finally {
      JDBCUtil.close(conn);
    }

  }

  /**
  * Gets the array of targets set up by the setStepTargets method.
  * @return array of targets previously set up for this step
  */
  public Target []getStepTargets()
  {
    // Returns a copy, so changes to the array do not affect the recorded list.
    Target []stepTargets = new Target[m_stepTargets.size()];
    m_stepTargets.copyInto(stepTargets);
    return stepTargets;
  }



}
