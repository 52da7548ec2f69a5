/*
 * Finds the newest configuration snapshot id with a single plain statement, releasing the
 * statement and result set however the query ends.
 */
package oracle.sysman.eml.ecm.track.cc.data.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
 * Repository operations on configuration snapshots.
 */
public class DBOperations
{
  /** The most recent snapshot, or null when there is none. */
  public static RAW getTestingSnapshotID(OracleConnection conn) throws SQLException
  {
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.createStatement();
      // Descending order by snapshot_time puts the newest snapshot first, and one row is kept.
      rs = stmt.executeQuery("SELECT snapshot_guid FROM ecm$snapshots "
                             + "ORDER BY snapshot_time DESC LIMIT 1");
      // An empty table yields null rather than an exception.
      return rs.next() ? new RAW(rs.getBytes(1)) : null;
    }
    finally
    {
      JDBCUtil.close(stmt, rs);
    }
  }
}
