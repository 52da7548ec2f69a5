package oracle.sysman.emdrep.jobs;

import java.util.Properties;

import oracle.sysman.emSDK.job.CommandManager;

/**
 * A job command: the work of a step, run by the Dispatcher with the step's CommandManager.
 * Classes are named in the step's command column and made with their no-argument constructor.
 */
public interface CommandImpl
{
  /**
   * Runs the step.
   * @param params the execution's parameters, and the step's target_name and target_type
   * @return {step status, code}: {JobEngine.STEP_COMPLETED, exit value} when the command ran,
   * or the pair a CommandManager handle method gave: 1 retry later, 3 failed (4 remote
   * operation error, 5 communication error), 5 accepted by the agent
   */
  int[] execute(CommandManager mgr, Properties params) throws Exception;
}
