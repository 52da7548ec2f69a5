package oracle.sysman.emdrep.receiver;

import java.io.File;

import oracle.sysman.emdrep.dbjava.loader.JLoadFileUtils;
import oracle.sysman.emdrep.dbjava.loader.LoadCoordinator;

/**
 * The receiver of upload files: they arrive in the receive directory as
 * <designator><10-digit number>.xml, and the receiver counts, per designator '0'..'9', the
 * number of the last file that arrived. In standalone mode files are put in the directory from
 * outside, and the counts are read from the directory.
 */
public class FxferRecv
{
  private static final String DESIGNATORS = "0123456789";

  private static File s_recvDir;
  private static boolean s_standalone = false;
  private static int[] s_counts = new int[DESIGNATORS.length()];

  /**
   * Starts the receiver in standalone mode on the directory: clears what an earlier run left
   * half done, and sets the loader's counters to just before the lowest file of each designator
   * and its own to the highest.
   */
  public static synchronized void startStandalone(File recvDir)
  {
    s_recvDir = recvDir;
    s_standalone = true;
    int[] loaderCounts = new int[DESIGNATORS.length()];
    JLoadFileUtils.cleanupRecvDir(recvDir.getPath());
    JLoadFileUtils.recoverCounters(recvDir, DESIGNATORS, loaderCounts, s_counts);
    LoadCoordinator.initLoadCounters(loaderCounts);
  }

  public static boolean isStandaloneMode()
  {
    return s_standalone;
  }

  /** Reads the highest file number of each designator from the directory. */
  public static synchronized void recoverCounterForSAMode()
  {
    int[] first = new int[DESIGNATORS.length()];
    int[] last = new int[DESIGNATORS.length()];
    JLoadFileUtils.recoverCounters(s_recvDir, DESIGNATORS, first, last);
    for (int i = 0; i < last.length; i++)
      s_counts[i] = Math.max(s_counts[i], last[i]);
  }

  /** The number of the last file that arrived for the designator. */
  public static synchronized int getCurrentCount(char designator)
  {
    return s_counts[DESIGNATORS.indexOf(designator)];
  }

  /** The file of the designator and number. */
  public static File getFileForDesignator(char designator, int number)
  {
    return new File(s_recvDir, designator + String.format("%010d", new Object[] { new Integer(number) })
                    + ".xml");
  }
}
