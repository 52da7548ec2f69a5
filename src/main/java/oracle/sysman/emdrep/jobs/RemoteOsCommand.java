package oracle.sysman.emdrep.jobs;

import java.util.Properties;
import java.util.StringTokenizer;

import oracle.sysman.emSDK.emd.comm.CommException;
import oracle.sysman.emSDK.emd.comm.RemoteOperationException;
import oracle.sysman.emSDK.job.CommandManager;

/**
 * Runs an OS command on the step's target through its agent and writes the command's output as
 * the step's output. Parameters: "command" (the program), "args" (its arguments, separated by
 * white space), and optionally "input" (its standard input), "host_cred" and "port_cred".
 */
public class RemoteOsCommand implements CommandImpl
{
  public int[] execute(CommandManager mgr, Properties params) throws Exception
  {
    StringTokenizer st = new StringTokenizer(params.getProperty("args", ""));
    String[] args = new String[st.countTokens()];
    for (int i = 0; i < args.length; i++)
      args[i] = st.nextToken();
    String[] output = new String[1];
    try
    {
      int exitValue = mgr.executeRemoteCommand(params.getProperty("command"), args,
        params.getProperty("target_name"), params.getProperty("target_type"),
        params.getProperty("host_cred"), params.getProperty("port_cred"),
        params.getProperty("input"), output);
      mgr.writeOutput(output[0]);
      return new int[] { JobEngine.STEP_COMPLETED, exitValue };
    }
    catch (RemoteOperationException e)
    {
      return mgr.handleRemoteOperationException(e);
    }
    catch (CommException e)
    {
      return mgr.handleCommException(e);
    }
  }
}
