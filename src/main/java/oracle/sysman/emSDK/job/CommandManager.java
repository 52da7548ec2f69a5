/*
 * Declares, with no implementation here, the calls a job command makes into the job system during
 * one step. writeOutput, addJobParams and setStepTargets each have one form that takes the
 * caller's Connection and one without it. Remote calls report agent failures as
 * RemoteOperationException, CommException or IOException, and each of the four handle methods
 * turns one such kind of failure into an int array.
 */
package oracle.sysman.emSDK.job;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;

import oracle.sysman.emSDK.emd.comm.CommException;
import oracle.sysman.emSDK.emd.comm.RemoteOperationException;
import oracle.sysman.emSDK.job.dtd.Parameter;
import oracle.sysman.emSDK.job.dtd.Target;

/**
 * What a job command can ask of the job system while it runs one step: repository
 * connections, remote operations through the target's agent, the step's output, job
 * parameters, suspension, the step's targets, and the classification of remote errors.
 */
public interface CommandManager
{
  Connection getConnection() throws SQLException;

  Connection getJobOwnerConnection() throws SQLException;

  ServletContext getServletContext();

  /**
   * Takes standard input as a String and returns an int. It declares only RemoteOperationException
   * and CommException, with no IOException.
   */
  int executeRemoteCommand(String cmd, String[] cmdArgs, String targetName, String targetType,
                           String hostCred, String portCred, String dataInput,
                           String[] cmdOutput) throws RemoteOperationException, CommException;

  /**
   * Unlike executeRemoteCommand, it takes its input as a stream, returns nothing and may also
   * throw IOException.
   */
  void requestRemoteCommand(String cmd, String[] cmdArgs, InputStream cmdInput, String targetName,
                            String targetType, String hostCred, String portCred,
                            String progressUpdateType) throws RemoteOperationException,
                            CommException, IOException;

  /**
   * Names a source target and a destination target, each with its own credential pair. Each side
   * has a file path and an operation with arguments.
   */
  void requestEMDFileTransfer(String srcTargetName, String srcTargetType, String destTargetName,
                              String destTargetType, String srcFilePath, String fileOperation,
                              String[] fileOperationArgs, String fileOperationInput,
                              String srcHostCred, String srcPortCred, String targetFilePath,
                              String targetOp, String[] targetOpArgs, String targetHostCred,
                              String targetPortCred) throws RemoteOperationException, CommException,
                              IOException;

  InputStream getFile(String targetName, String targetType, String emdFile, String hostCred,
                      String portCred) throws RemoteOperationException, CommException, IOException;

  /**
   * One putFile form names a local file. The other passes a stream with an explicit length. Both
   * return an int.
   */
  int putFile(String targetName, String targetType, String sourceFile, String emdFile,
              String hostCred, String portCred) throws RemoteOperationException, CommException,
              IOException;

  int putFile(String targetName, String targetType, InputStream is, long length, String emdFile,
              String hostCred, String portCred) throws RemoteOperationException, CommException,
              IOException;

  void writeOutput(String output) throws SQLException;

  void writeOutput(Connection conn, String output) throws SQLException;

  Writer getOutputWriter(Connection conn) throws IOException, SQLException;

  Writer getErrorWriter(Connection conn) throws IOException, SQLException;

  int getOutputBufferSize();

  void addJobParams(Parameter[]params) throws SQLException;

  void addJobParams(Connection conn, Parameter[]params) throws SQLException;

  /**
   * The three suspendJob forms may throw RemoteOperationException as well as SQLException.
   */
  void suspendJob(boolean asynchronous, int suspendFor) throws RemoteOperationException,
                  SQLException;

  void suspendJob(boolean asynchronous) throws RemoteOperationException, SQLException;

  void suspendJob(String reason, String[]paramNames, String[]paramValues,
                  int suspendPeriod) throws RemoteOperationException, SQLException;

  int getStepId();

  String getExecutionId();

  String getJobId();

  void setAsyncOpRequested(boolean asyncRequested);

  /**
   * handleRemoteOperationErrors takes only the message text, as RemoteOperationException.getErrMsg
   * returns it, which is never null.
   */
  int[] handleRemoteOperationErrors(String errMsg);

  int[] handleRemoteOperationException(RemoteOperationException roe);

  int[] handleCommException(CommException se);

  int[] handleIOException(IOException e);

  void setStepTargets(Connection conn, Target[]targets) throws SQLException;

  void setStepTargets(Target[]targets) throws SQLException;

  /**
   * Unlike setStepTargets, reading the targets back declares no SQLException.
   */
  Target[] getStepTargets();
}
