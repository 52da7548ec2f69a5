/*
 * Loads agent upload files from a receive directory into the repository with one or more looping
 * loader threads, each on its own connection with auto-commit off. A thread takes a free
 * designator, loads the file numbered one past that designator's count, advances the count and
 * releases the designator. A file is first loaded in batches and, on a key clash, reparsed and
 * loaded one row at a time. Its rows are committed before the file is saved or deleted. A failed
 * file is rolled back, logged as an error row, and renamed. Static helpers classify repository
 * error codes and write error and duplicate-target rows.
 */
package oracle.sysman.emdrep.dbjava.loader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emdrep.receiver.FxferRecv;
import oracle.sysman.util.jdbc.ConnectionHelper;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Loads the upload files of the receive directory into the repository. Each loader thread
 * takes a designator with a file waiting, loads its files in number order, row by row (insert,
 * or update when the key exists), then deletes each file (or moves it to the save directory
 * EM_LOADER_SAVE_DIR). A file that cannot be loaded goes to the error directory with an error
 * row in the repository.
 *
 *   java -DrepositoryPropertiesFile=<emoms.properties> oracle.sysman.emdrep.dbjava.loader.XMLLoader <receive dir> [threads]
 */
public class XMLLoader implements Runnable
{
  public static final Category m_log = Category.getInstance("eml.XMLLoader");

  /** Repository errors of a row: another agent owns the target, the target is being deleted. */
  static final int DUPLICATE_TARGET_ERR = 20618;
  static final int TARGET_DELETION_IN_PROGRESS_ERR = 20603;
  /** Data errors that loading the row again cannot mend: NULL, number, date, too long, parent. */
  private static final int[] FATAL_ERROR_CODES = new int[] { 1400, 1722, 1861, 12899, 2291 };

  /**
   * This is the batch size of the first pass, from the system property EM_LOADER_BATCH_SIZE with a
   * default of 10; the retry pass always uses 1.
   */
  private static final int BATCH_SIZE = Integer.getInteger("EM_LOADER_BATCH_SIZE", 10).intValue();
  private static final int COMMIT_INTERVAL = 100;
  /**
   * An idle thread pauses this long between polls, so it looks for waiting files about once a
   * second.
   */
  private static final long IDLE_WAIT_MS = 1000;

  private XMLLoaderContext m_ctxt;
  private MultiTableInsertHandler m_handler;
  private File m_saveDir;

  /**
   * The connection is wrapped in a context, and the row handler is built on that same context, so
   * all loads of one thread share one connection and its statements.
   */
  public XMLLoader(Connection conn, File saveDir)
  {
    m_ctxt = new XMLLoaderContext(conn);
    m_handler = new MultiTableInsertHandler(m_ctxt, COMMIT_INTERVAL);
    m_saveDir = saveDir;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("Usage: XMLLoader <receive directory> [threads]");
      System.exit(1);
    }
    Properties props = ConfigManager.processProperties(System.getProperty("repositoryPropertiesFile"));
    String descriptor = props.getProperty("oracle.sysman.eml.mntr.emdRepConnectDescriptor");
    // Without a full connect descriptor, one is built from the server, port and SID properties;
    // for example, server h, port p and SID s give a TCP address for h:p and SID=s.
    if (descriptor == null)
      descriptor = MessageFormat.format(
        "(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST={0})(PORT={1})))(CONNECT_DATA=(SID={2})))",
        new Object[] { props.getProperty("oracle.sysman.eml.mntr.emdRepServer"),
                       props.getProperty("oracle.sysman.eml.mntr.emdRepPort"),
                       props.getProperty("oracle.sysman.eml.mntr.emdRepSID") });
    // Loading the driver class registers it with DriverManager before any connection is opened.
    Class.forName("oracle.jdbc.OracleDriver");
    FxferRecv.startStandalone(new File(args[0]));
    String saveDir = System.getProperty("EM_LOADER_SAVE_DIR");
    // The thread count is capped at 10: 16 gives 10, a missing argument gives 1, and 0 or less
    // starts no thread.
    int threads = args.length > 1 ? Math.min(10, Integer.parseInt(args[1])) : 1;
    for (int i = 0; i < threads; i++)
    {
      Connection conn = ConnectionHelper.getConnection("jdbc:oracle:thin:@" + descriptor,
        props.getProperty("oracle.sysman.eml.mntr.emdRepUser"),
        props.getProperty("oracle.sysman.eml.mntr.emdRepPwd"));
      // With auto-commit off, a file's rows become visible only through the explicit commits in
      // loadFile, and a rollback can undo them.
      conn.setAutoCommit(false);
      // A null save directory means loaded files are deleted instead of kept.
      new Thread(new XMLLoader(conn, saveDir == null ? null : new File(saveDir)),
                 "XMLLoader-" + i).start();
    }
    m_log.warn("Loading files of " + args[0] + " with " + threads + " threads");
  }

  public void run()
  {
    while (true)
    {
      try
      {
        // The thread sleeps only when nothing was waiting; after handling a file it looks again at
        // once, and only an interrupt during the sleep ends it.
        if (!loadNextFile())
          Thread.sleep(IDLE_WAIT_MS);
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }

  /**
   * Loads the next file of a designator that has one waiting.
   * @return false when no file is waiting
   */
  boolean loadNextFile()
  {
    char designator = LoadCoordinator.getLoadDesignator();
    if (designator == LoadCoordinator.NO_LOAD_DESIGNATOR)
      return false;
    // Files of a designator are taken in number order; with a count of 41, file 42 is next.
    int number = LoadCoordinator.getCurrentCount(designator) + 1;
    File file = FxferRecv.getFileForDesignator(designator, number);
    try
    {
      StringBuffer note = new StringBuffer();
      // A missing file still advances the count, so the sequence goes on past it. When
      // prepareLoadFile returns false, the count stays, and the same file is tried on a later
      // pass.
      if (!file.exists() || JLoadFileUtils.prepareLoadFile(file, note))
      {
        if (file.exists())
          loadFile(file, "" + designator);
        // The count advances even after a failed load, since loadFile handles its own failures by
        // renaming the file.
        LoadCoordinator.setCountForDesignator(designator, number);
      }
    }
    catch (Exception e)
    {
      m_log.error("Could not lock " + file + ": " + e);
    }
    finally
    {
      // These run on every path, including a missing file or an exception, so the designator is
      // never left held.
      JLoadFileUtils.removeLockFile(file);
      LoadCoordinator.releaseLoadDesignator(designator);
    }
    // The return is true whenever a designator was taken, whatever the outcome, so run moves on
    // without pausing.
    return true;
  }

  /** Loads the file, again one row at a time when a key clashed in a batch. */
  private void loadFile(File file, String designator)
  {
    Connection conn = null;
    try
    {
      conn = m_ctxt.getConnection();
      XMLDocumentSplitter splitter;
      try
      {
        loadRows(file, designator, splitter = new XMLDocumentSplitter(file), BATCH_SIZE);
      }
      catch (RetryLoadException e)
      {
        // Rows of the batch pass that are still pending or uncommitted are discarded, then a fresh
        // splitter rereads the file. A second RetryLoadException falls to the general handler
        // below.
        m_ctxt.clearAllStatements();
        conn.rollback();
        loadRows(file, designator, splitter = new XMLDocumentSplitter(file), 1);
      }
      // Rows still buffered are written before the statistics and the commit.
      m_ctxt.flushAllStatements();
      LoadCoordinator.updatePerfStats(LoadCoordinator.PERF_MOD_RECEIVER,
        LoadCoordinator.PERF_NAME_RECORDS, m_handler.getRowsProcessed(), file.length());
      LoadCoordinator.updatePerfStats(LoadCoordinator.PERF_MOD_RECEIVER,
        LoadCoordinator.PERF_NAME_FILES, 1, file.length());
      // After a retry, splitter is the second pass's splitter, so its agent URL and target notes
      // are the ones reported.
      LoadCoordinator.logPerformance(m_ctxt, splitter.getEMDURL());
      // The rows are committed before the file is removed. The second commit then covers any work
      // deleteFile or saveLoadFile did on the connection.
      conn.commit();
      if (m_saveDir != null)
        JLoadFileUtils.saveLoadFile(m_saveDir, file);
      else
        JLoadFileUtils.deleteFile(conn, file, designator);
      conn.commit();
      if (m_log.isInfoEnabled())
        m_log.info("Loaded " + m_handler.getRowsProcessed() + " rows of " + file);
      if (splitter.getDuplicateTargetCount() > 0 || !splitter.getDiscardedTargets().isEmpty())
        m_log.warn(file + ": " + splitter.getDuplicateTargetCount() + " targets owned by "
                   + "other agents; data out of sequence for " + splitter.getDiscardedTargets());
    }
    catch (DiscardLoadException e)
    {
      // A discarded file is rolled back and deleted, and it gets no error row.
      JDBCUtil.forceTransactionRollback(conn);
      m_log.warn("Discarded " + file + ": " + e.getMessage());
      JLoadFileUtils.deleteFile(conn, file, designator);
    }
    catch (Exception e)
    {
      m_log.error("Could not load " + file + ": " + e, e);
      try
      {
        m_ctxt.clearAllStatements();
        conn.rollback();
        // The error code is the SQL error code for a SQLException and 0 for any other exception.
        logLoadError(conn, e instanceof SQLException ? ((SQLException) e).getErrorCode() : 0,
                     file, e.toString(), null, designator);
        conn.commit();
      }
      catch (SQLException se)
      {
        m_log.warn("Could not log the load error", se);
      }
      // The file is renamed even when the error row could not be written.
      JLoadFileUtils.renameLoadFile(file);
    }
  }

  private void loadRows(File file, String designator, XMLDocumentSplitter splitter,
                        int batchSize) throws Exception
  {
    // Both calls are made again on the retry pass, before any row of the reparsed file.
    m_ctxt.startFile(file, designator, splitter, batchSize);
    m_handler.init();
    while (splitter.nextRow())
      m_handler.handleDocument(null, splitter.getTableName(), batchSize);
  }

  /** Writes a row of the loader's error log. */
  static void logLoadError(Connection con, int errCode, File loadFile, String message,
                           String detail, String designator) throws SQLException
  {
    // No commit is made here; the caller commits the error row. The statement is closed even when
    // the insert fails.
    PreparedStatement stmt = con.prepareStatement("INSERT INTO mgmt_loader_errors (error_time, "
      + "error_code, file_name, message, detail, designator) VALUES (?, ?, ?, ?, ?, ?)");
    try
    {
      stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
      stmt.setInt(2, errCode);
      stmt.setString(3, loadFile.getPath());
      stmt.setString(4, message);
      stmt.setString(5, detail);
      stmt.setString(6, designator);
      stmt.executeUpdate();
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  static boolean isDuplicateTargetError(String table, int oraErr)
  {
    // The code counts as a duplicate target only on MGMT_TARGETS, with case ignored; the same code
    // from another table does not.
    return oraErr == DUPLICATE_TARGET_ERR && "MGMT_TARGETS".equalsIgnoreCase(table);
  }

  /** Records that the agent uploaded a target another agent owns. */
  static void insertDuplicateTarget(Connection con, String emdURL, Map row) throws SQLException
  {
    PreparedStatement stmt = con.prepareStatement("INSERT INTO mgmt_duplicate_targets "
      + "(target_guid, target_name, target_type, emd_url, found_time) VALUES (?, ?, ?, ?, ?)");
    try
    {
      // The keys are upper-case because the splitter upper-cases column names, and an absent
      // column gives a null value.
      stmt.setString(1, (String) row.get("TARGET_GUID"));
      stmt.setString(2, (String) row.get("TARGET_NAME"));
      stmt.setString(3, (String) row.get("TARGET_TYPE"));
      stmt.setString(4, emdURL);
      stmt.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
      stmt.executeUpdate();
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  static boolean isTargetDeletionInProgressError(String table, int oraErr)
  {
    return oraErr == TARGET_DELETION_IN_PROGRESS_ERR && "MGMT_TARGETS".equalsIgnoreCase(table);
  }

  /** The loader's own repository errors (ORA-20600 to 20699) that no retry can mend. */
  static boolean isFatalApplicationError(int oraErr)
  {
    // For example, 20650 is fatal, while 20618, 20603, 20601, 20617 and 20700 are not.
    return oraErr >= 20600 && oraErr < 20700 && oraErr != DUPLICATE_TARGET_ERR
      && oraErr != TARGET_DELETION_IN_PROGRESS_ERR && oraErr != 20601 && oraErr != 20617;
  }

  static boolean isFatalOracleError(int oraErr)
  {
    // This is a linear scan of the five codes: 1722 gives true and 1403 gives false.
    for (int i = 0; i < FATAL_ERROR_CODES.length; i++)
      if (FATAL_ERROR_CODES[i] == oraErr)
        return true;
    return false;
  }
}
