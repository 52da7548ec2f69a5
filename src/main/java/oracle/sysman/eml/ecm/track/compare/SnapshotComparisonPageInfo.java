/*
 * Works out which comparison a page shows and loads its details. The GUID comes from the event's
 * parameter when present, else from the request's. It must be an even-length hex string, which is
 * turned into bytes to look up one row of ecm$comparisons. All database work happens in the
 * constructor, so the getters only read the stored fields.
 */
package oracle.sysman.eml.ecm.track.compare;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.Page;
import oracle.cabo.servlet.event.PageEvent;
import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.eml.ecm.track.RepositoryOperationException;
import oracle.sysman.util.cabo.PageUtil;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.servlet.ServletUtil;

/**
 * The comparison a snapshot comparison page shows: its GUID, from the parameter
 * comparisonGUID (hex) of the event or else of the request, and what the repository holds of
 * it (ecm$comparisons): the two targets or files, their snapshot times and OS summaries.
 */
public class SnapshotComparisonPageInfo
{
  /** The page parameter naming the comparison. */
  public static final String COMPARISON_GUID = "comparisonGUID";

  /**
   * Kept as text so the URLs built later carry the GUID in the same form it arrived in.
   */
  private String m_guidHex;
  private RAW m_guid;
  /**
   * One slot per selected column, in SELECT order: slot i holds result column i+1.
   */
  private String[] m_values = new String[8];

  public SnapshotComparisonPageInfo(OracleConnection conn, BajaContext context, Page page,
                                    PageEvent event) throws Exception
  {
    m_guidHex = event == null ? null : event.getParameter(COMPARISON_GUID);
    if (m_guidHex == null)
      m_guidHex = context.getServletRequest().getParameter(COMPARISON_GUID);
    // The pattern needs at least one whole pair of hex digits, so an empty or odd-length value
    // such as "0A1" is rejected before any parsing.
    if (m_guidHex == null || !m_guidHex.matches("([0-9A-Fa-f]{2})+"))
      throw new RepositoryOperationException("No comparison: " + m_guidHex);
    byte[] bytes = new byte[m_guidHex.length() / 2];
    // Each pair of digits becomes one byte: "0AFF" gives 0x0A, then parseInt yields 255, which the
    // cast stores as -1.
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(m_guidHex.substring(2 * i, 2 * i + 2), 16);
    m_guid = new RAW(bytes);
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.prepareStatement("SELECT first_target_name, second_target_name, "
        + "to_char(first_timestamp, 'YYYY-MM-DD HH24:MI:SS'), to_char(second_timestamp, "
        + "'YYYY-MM-DD HH24:MI:SS'), first_file_name, second_file_name, first_os_summary, "
        + "second_os_summary FROM ecm$comparisons WHERE comparison_guid = ?");
      stmt.setBytes(1, bytes);
      rs = stmt.executeQuery();
      // Only the first matching row is read; no row at all means the GUID names no comparison.
      if (!rs.next())
        throw new RepositoryOperationException("Unknown comparison " + m_guidHex);
      // The OS summaries are read as strings too, which their getters return typed as Object.
      for (int i = 0; i < m_values.length; i++)
        m_values[i] = rs.getString(i + 1);
    }
    finally
    {
      // Runs on success and on failure alike, so the statement and result set always reach
      // JDBCUtil.close.
      JDBCUtil.close(stmt, rs);
    }
  }

  public RAW getComparisonGUID()
  {
    return m_guid;
  }

  public String getFirstTargetName()
  {
    return m_values[0];
  }

  public String getSecondTargetName()
  {
    return m_values[1];
  }

  public String getFirstTargetTimestamp()
  {
    return m_values[2];
  }

  public String getSecondTargetTimestamp()
  {
    return m_values[3];
  }

  public String getFirstFileName()
  {
    return m_values[4];
  }

  public String getSecondFileName()
  {
    return m_values[5];
  }

  public Object getFirstTargetOsSummary()
  {
    return m_values[6];
  }

  public Object getSecondTargetOsSummary()
  {
    return m_values[7];
  }

  /**
   * The URL of the console page with this comparison, the extra properties and the event's
   * parameters.
   */
  public String getPagePathWithPagePropertiesAndEvent(BajaContext context, String pagePath,
                                                      HashMap properties, HashMap eventParams)
  {
    Hashtable params = new Hashtable();
    // Put before the properties, so a property with the same key replaces the GUID; eventParams
    // must be non-null for the Hashtable copy.
    params.put(COMPARISON_GUID, m_guidHex);
    if (properties != null)
      params.putAll(properties);
    return ServletUtil.getServletContextPath(context.getServletRequest(), "console/"
      + PageUtil.getDestination(pagePath, params, new Hashtable(eventParams)));
  }
}
