/*
 * Stand-in for the XML-SQL utility's query: the rows of a result set as one document,
 * <ROWSET><ROW num="1"><COLUMN>value</COLUMN>...</ROW>...</ROWSET>, with the column labels in
 * upper case, dates in the date format, binary values as hex, and NULL as <COLUMN NULL="YES"/>
 * (or no element).
 */
package oracle.xml.sql.query;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;

import oracle.sql.RAW;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.sql.OracleXMLSQLException;
import oracle.xml.sql.OracleXMLSQLNoRowsException;

import org.w3c.dom.Element;

/**
 * Reads each remaining row of the result set into a ROWSET document and numbers rows across calls
 * through m_rowNum. Each column is formatted by its JDBC type in text. The connection argument is
 * ignored, and SQL errors give null, or an OracleXMLSQLException after setRaiseException(true).
 * close closes the result set unless keepObjectOpen(true) was set.
 */
public class OracleXMLQuery
{
  private ResultSet m_rs;
  private String m_dateFormat = "yyyy-MM-dd HH:mm:ss";
  private boolean m_raiseNoRows = false;
  private boolean m_raise = false;
  private boolean m_nullIndicator = false;
  private boolean m_keepOpen = false;
  private int m_rowNum = 0;

  public OracleXMLQuery(Connection conn, ResultSet rs)
  {
    m_rs = rs;
  }

  public void setDateFormat(String format)
  {
    m_dateFormat = format;
  }

  public void setRaiseNoRowsException(boolean raise)
  {
    m_raiseNoRows = raise;
  }

  public void setRaiseException(boolean raise)
  {
    m_raise = raise;
  }

  public void useNullAttributeIndicator(boolean indicate)
  {
    m_nullIndicator = indicate;
  }

  public void keepObjectOpen(boolean keepOpen)
  {
    m_keepOpen = keepOpen;
  }

  /**
   * The remaining rows as a document; without rows, null or OracleXMLSQLNoRowsException.
   */
  public XMLDocument getXMLDOM()
  {
    try
    {
      XMLDocument doc = new XMLDocument();
      Element rowset = doc.createElement("ROWSET");
      doc.appendChild(rowset);
      ResultSetMetaData meta = m_rs.getMetaData();
      SimpleDateFormat dates = new SimpleDateFormat(m_dateFormat);
      int rows = 0;
      while (m_rs.next())
      {
        Element row = doc.createElement("ROW");
        row.setAttribute("num", Integer.toString(++m_rowNum));
        for (int i = 1; i <= meta.getColumnCount(); i++)
        {
          Element column = doc.createElement(meta.getColumnLabel(i).toUpperCase());
          String value = text(meta.getColumnType(i), i, dates);
          if (value == null && !m_nullIndicator)
            continue;
          if (value == null)
            column.setAttribute("NULL", "YES");
          else
            column.appendChild(doc.createTextNode(value));
          row.appendChild(column);
        }
        rowset.appendChild(row);
        rows++;
      }
      if (rows > 0)
        return doc;
      if (m_raiseNoRows)
        throw new OracleXMLSQLNoRowsException("No rows");
      return null;
    }
    catch (SQLException e)
    {
      if (m_raise)
        throw new OracleXMLSQLException(e.getMessage());
      return null;
    }
  }

  private String text(int type, int column, SimpleDateFormat dates) throws SQLException
  {
    if (type == Types.DATE || type == Types.TIMESTAMP || type == Types.TIMESTAMP_WITH_TIMEZONE)
    {
      Timestamp time = m_rs.getTimestamp(column);
      return time == null ? null : dates.format(time);
    }
    if (type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY)
    {
      byte[] bytes = m_rs.getBytes(column);
      return bytes == null ? null : new RAW(bytes).stringValue();
    }
    return m_rs.getString(column);
  }

  public void close()
  {
    try
    {
      if (!m_keepOpen)
        m_rs.close();
    }
    catch (SQLException e)
    {
      // the rows were read
    }
  }
}
