/*
 * Tests for loading agent upload files: each test writes ROWSET XML files into a fresh temporary
 * directory and starts the receiver on it. An XMLLoader on a repository connection then drains the
 * directory, and the test checks table rows, leftover files and the per-prefix file counters. The
 * helpers build the rows as text, and query reads one value back and commits.
 */
package oracle.sysman.emdrep.dbjava.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.sysman.emdrep.receiver.FxferRecv;
import oracle.sysman.test.Repository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class XMLLoaderTest
{
  /**
   * Hex of the nano clock, taken once per class load; the tests use it bare or with the suffixes
   * d, e, x and g, so each test's queries pick out only the rows it wrote.
   */
  private static final String GUID = Long.toHexString(System.nanoTime());
  private File m_dir;
  private Connection m_conn;

  @Before
  public void setUp() throws Exception
  {
    // A new directory for every test, so no file of one test is loaded by another.
    m_dir = Files.createTempDirectory("recv").toFile();
    m_conn = Repository.connect();
  }

  @After
  public void tearDown() throws Exception
  {
    m_conn.close();
  }

  private void upload(String name, String rows) throws Exception
  {
    upload(name, "agent1", rows);
  }

  private void upload(String name, String agent, String rows) throws Exception
  {
    // The ROWSET's EMD_URL names the sending agent at port 3872; the duplicate-target test tells
    // agent1's rows from agent2's by this URL.
    Files.write(new File(m_dir, name).toPath(), ("<ROWSET EMD_URL=\"http://" + agent + ":3872/emd/main/\">"
                                                 + rows + "</ROWSET>").getBytes());
  }

  private static String target(String guid, String name, String agent)
  {
    return "<MGMT_TARGETS><TARGET_GUID>" + guid + "</TARGET_GUID><TARGET_NAME>" + name
      + "</TARGET_NAME><TARGET_TYPE>host</TARGET_TYPE><EMD_URL>http://" + agent
      + ":3872/emd/main/</EMD_URL></MGMT_TARGETS>";
  }

  private static String metric(String guid, String time, String value)
  {
    // Metric name and column are fixed, so two rows differ only by guid and timestamp, which is
    // the key the first test shows being updated.
    return "<MGMT_METRICS_RAW><TARGET_GUID>" + guid + "</TARGET_GUID><METRIC_NAME>Load"
      + "</METRIC_NAME><METRIC_COLUMN>cpu</METRIC_COLUMN><COLLECTION_TIMESTAMP>" + time
      + "</COLLECTION_TIMESTAMP><VALUE>" + value + "</VALUE></MGMT_METRICS_RAW>";
  }

  /** Starts the loader on the directory and loads until no file waits. */
  private void load() throws Exception
  {
    // The receiver is started on the directory before the loader is built; the loop has an empty
    // body because loadNextFile does the work and a false return ends it.
    FxferRecv.startStandalone(m_dir);
    XMLLoader loader = new XMLLoader(m_conn, null);
    while (loader.loadNextFile())
      ;
  }

  private String query(String sql) throws Exception
  {
    // Gives the first column of the first row, or null when there is none.
    ResultSet rs = m_conn.createStatement().executeQuery(sql);
    String value = rs.next() ? rs.getString(1) : null;
    // Commits after reading so the read leaves no transaction open on the connection the tests
    // share.
    m_conn.commit();
    return value;
  }

  @Test
  public void filesAreLoadedInOrderAndRowsWithAKeyUpdated() throws Exception
  {
    upload("00000000001.xml", "<MGMT_TARGETS><TARGET_GUID>" + GUID + "</TARGET_GUID><TARGET_NAME>"
           + "h" + GUID + "</TARGET_NAME><TARGET_TYPE>host</TARGET_TYPE></MGMT_TARGETS>"
           + metric(GUID, "2026-01-01 10:00:00", "1.5"));
    // The second file repeats the 10:00 key with 2.5 and adds 10:05; if it were loaded before the
    // first file, the value left would be 1.5.
    upload("00000000002.xml", metric(GUID, "2026-01-01 10:00:00", "2.5")
           + metric(GUID, "2026-01-01 10:05:00", "3"));
    load();
    assertEquals("h" + GUID, query("SELECT target_name FROM mgmt_targets WHERE target_guid = '" + GUID + "'"));
    assertEquals("2.5", query("SELECT value FROM mgmt_metrics_raw WHERE target_guid = '" + GUID
                              + "' AND collection_timestamp = '2026-01-01 10:00:00'"));
    // Two rows, one per distinct timestamp: the repeated key replaced its row rather than adding
    // one.
    assertEquals("2", query("SELECT count(*) FROM mgmt_metrics_raw WHERE target_guid = '" + GUID + "'"));
    // Every loaded file is removed from the directory.
    assertEquals(0, m_dir.list().length);
    // The counter for prefix '0' holds 2, the number in the last loaded name 00000000002.
    assertEquals(2, LoadCoordinator.getCurrentCount('0'));
    // Only more than zero is checked, since this table is not kept per run.
    assertTrue(Integer.parseInt(query("SELECT count(*) FROM mgmt_loader_performance")) > 0);
  }

  @Test
  public void targetsOfAnotherAgentAreRecordedAsDuplicatesAndTheRestLoads() throws Exception
  {
    upload("30000000001.xml", target(GUID + "d", "d" + GUID, "agent1"));
    // Both agent2 targets share agent1's target name, one under the same guid and one under
    // another guid; the metric in the same file still has to load.
    upload("30000000002.xml", "agent2", target(GUID + "d", "d" + GUID, "agent2")
           + target(GUID + "e", "d" + GUID, "agent2") + metric(GUID + "d", "2026-01-01 11:00:00", "4"));
    load();
    // The target keeps the URL of agent1, which loaded it first.
    assertEquals("http://agent1:3872/emd/main/", query("SELECT emd_url FROM mgmt_targets WHERE "
                                                        + "target_name = 'd" + GUID + "'"));
    // Both agent2 rows are recorded as duplicates, whichever guid they carry.
    assertEquals("2", query("SELECT count(*) FROM mgmt_duplicate_targets WHERE target_name = 'd"
                            + GUID + "' AND emd_url = 'http://agent2:3872/emd/main/'"));
    assertEquals("4", query("SELECT value FROM mgmt_metrics_raw WHERE target_guid = '" + GUID + "d'"));
  }

  @Test
  public void aFileThatCannotBeLoadedGoesToTheErrorDirectory() throws Exception
  {
    // A valid metric row followed by an element naming a table that does not exist.
    upload("20000000001.xml", metric(GUID + "x", "2026-01-01 10:00:00", "1") + "<NO_SUCH_TABLE><A>1</A></NO_SUCH_TABLE>");
    load();
    assertFalse(new File(m_dir, "20000000001.xml").exists());
    String[] errors = new File(m_dir, "errors").list();
    assertEquals(1, errors.length);
    assertTrue(errors[0].startsWith("20000000001.err_"));
    // The error row is found by the file's full path, and the table name shows up in lower case
    // somewhere after the message's first character.
    assertTrue(query("SELECT message FROM mgmt_loader_errors WHERE file_name = '"
                     + new File(m_dir, "20000000001.xml").getPath() + "'").indexOf("no_such_table") > 0);
    // The metric before the bad element is not kept, so the whole file is loaded or rejected as
    // one unit.
    assertEquals("rolled back", "0", query("SELECT count(*) FROM mgmt_metrics_raw WHERE target_guid = '"
                                           + GUID + "x'"));
  }

  @Test
  public void countersAreRecoveredFromADirectoryWithGaps() throws Exception
  {
    upload("00000000005.xml", metric(GUID + "g", "2026-01-01 10:05:00", "5"));
    upload("00000000007.xml", metric(GUID + "g", "2026-01-01 10:07:00", "7"));
    upload("10000000002.xml", metric(GUID + "g", "2026-01-01 10:02:00", "2"));
    int[] first = new int[10];
    int[] last = new int[10];
    // The arrays are indexed by the position of a name's first character in "0123456789".
    JLoadFileUtils.recoverCounters(m_dir, "0123456789", first, last);
    // first holds one below the lowest number found under each prefix: 5 gives 4 for '0', and 2
    // gives 1 for '1'; the gap at 6 does not matter.
    assertArrayEquals(new int[] { 4, 1, 0, 0, 0, 0, 0, 0, 0, 0 }, first);
    // last holds the highest number under each prefix: 7 for '0' and 2 for '1'.
    assertArrayEquals(new int[] { 7, 2, 0, 0, 0, 0, 0, 0, 0, 0 }, last);
    load();
    assertEquals(7, LoadCoordinator.getCurrentCount('0'));
    assertEquals(2, LoadCoordinator.getCurrentCount('1'));
    // All three files load, and their distinct timestamps give three rows.
    assertEquals("3", query("SELECT count(*) FROM mgmt_metrics_raw WHERE target_guid = '" + GUID + "g'"));
  }
}
