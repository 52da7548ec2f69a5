/*
 * Holds one loader thread's repository connection and builds, caches and binds the statements that
 * load upload rows into repository tables. getTableStatements turns a table name and a row map of
 * column name to String value into an INSERT and, when the table's primary key allows, an UPDATE;
 * each pair is prepared once per table and column set and bound again for every row. Statements
 * queue rows up to the batch size given to startFile, flushAllStatements sends what is waiting,
 * and clearAllStatements closes and forgets every table statement. startFile must run before the
 * splitter, file or error logging are used, as they read the fields it sets.
 */
package oracle.sysman.emdrep.dbjava.loader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
 * What one loader thread works with: its repository connection (auto-commit off), its cached
 * statements, and the file it loads with that file's splitter.
 */
public class XMLLoaderContext
{
  private Connection m_conn;
  /**
   * Rows go one per execution until startFile sets the batch size; a statement keeps the size in
   * force when prepare made it, so a later startFile changes only statements prepared afterwards.
   */
  private int m_batchSize = 1;
  /**
   * Callable statements by their SQL text, so each distinct call is prepared once per context and
   * then reused.
   */
  private Map m_calls = new HashMap();
  /**
   * TableStatements by table name plus sorted column list, e.g. EMD_X[A, B, ID]; a row with
   * another set of columns gets its own pair.
   */
  private Map m_statements = new HashMap();
  /**
   * Primary key columns by lower-case table name, filled once per table from the database
   * metadata, including an empty list for a table with no key.
   */
  private Map m_keys = new HashMap();
  private File m_loadFile;
  private String m_designator;
  private XMLDocumentSplitter m_splitter;

  public XMLLoaderContext(Connection conn)
  {
    m_conn = conn;
  }

  /** Starts the file: its rows are loaded in batches of batchSize. */
  void startFile(File loadFile, String designator, XMLDocumentSplitter splitter, int batchSize)
  {
    m_loadFile = loadFile;
    m_designator = designator;
    m_splitter = splitter;
    m_batchSize = batchSize;
  }

  public Connection getConnection() throws SQLException
  {
    return m_conn;
  }

  public OracleCallableStatement getCallableStatement(String sql) throws SQLException
  {
    OracleCallableStatement stmt = (OracleCallableStatement) m_calls.get(sql);
    if (stmt == null)
    {
      stmt = (OracleCallableStatement) m_conn.prepareCall(sql);
      m_calls.put(sql, stmt);
    }
    return stmt;
  }

  public XMLDocumentSplitter getDocumentSplitter()
  {
    return m_splitter;
  }

  public File getLoadFile()
  {
    return m_loadFile;
  }

  public String getEMDURL()
  {
    // Needs startFile to have set the splitter; before that m_splitter is null and this throws
    // NullPointerException.
    return m_splitter.getEMDURL();
  }

  /**
   * The insert and update of the table for the row's columns, with the row's values bound.
   */
  public TableStatements getTableStatements(String table, Map row) throws SQLException
  {
    // Sorting by column name fixes one order for the cache key, the column list built by prepare
    // and the bind positions below, whatever order the row map has; every value must be a String
    // or the casts below throw ClassCastException.
    TreeMap columns = new TreeMap(row);
    String key = table + columns.keySet();
    TableStatements stmts = (TableStatements) m_statements.get(key);
    if (stmts == null)
    {
      // For table EMD_X, row {ID=7, B=2, A=1} and key [id], prepare makes INSERT INTO emd_x (a, b,
      // id) VALUES (?, ?, ?) and UPDATE emd_x SET a = ?, b = ? WHERE id = ?.
      stmts = prepare(identifier(table), columns);
      m_statements.put(key, stmts);
    }
    // Insert values bind in sorted column order, matching prepare's column list: 1, 2, 7 in the
    // EMD_X example.
    int i = 1;
    for (Iterator it = columns.values().iterator(); it.hasNext(); )
      stmts.insertPS.setString(i++, (String) it.next());
    if (stmts.isUpdatePossible)
    {
      ArrayList keys = getPrimaryKey(identifier(table));
      // Non-key columns bind first, in the same sorted order as the SET list, then the key values
      // in key order for the WHERE clause: a=1, b=2, then id=7.
      i = 1;
      for (Iterator it = columns.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry col = (Map.Entry) it.next();
        if (!keys.contains(((String) col.getKey()).toLowerCase()))
          stmts.updatePS.setString(i++, (String) col.getValue());
      }
      // Key values are looked up by upper-case column name, which finds them because
      // isUpdatePossible is true only when every key column is among the row's upper-case column
      // names.
      for (int k = 0; k < keys.size(); k++)
        stmts.updatePS.setString(i++, (String) row.get(((String) keys.get(k)).toUpperCase()));
    }
    return stmts;
  }

  private TableStatements prepare(String table, TreeMap columns) throws SQLException
  {
    StringBuffer names = new StringBuffer();
    StringBuffer marks = new StringBuffer();
    StringBuffer sets = new StringBuffer();
    ArrayList keys = getPrimaryKey(table);
    for (Iterator it = columns.keySet().iterator(); it.hasNext(); )
    {
      String column = identifier((String) it.next());
      names.append(names.length() > 0 ? ", " : "").append(column);
      marks.append(marks.length() > 0 ? ", ?" : "?");
      // Keys come back lower case and identifier lowers the column, so key columns are left out of
      // the SET list.
      if (!keys.contains(column))
        sets.append(sets.length() > 0 ? ", " : "").append(column).append(" = ?");
    }
    TableStatements stmts = new TableStatements();
    // With setExecuteBatch, executing the statement queues the row and the driver sends the queue
    // once it holds m_batchSize rows; flushAllStatements sends any shorter remainder.
    stmts.insertPS = m_conn.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES ("
                                             + marks + ")");
    ((OraclePreparedStatement) stmts.insertPS).setExecuteBatch(m_batchSize);
    // No UPDATE is built when the table has no primary key, when every row column is a key column,
    // or when a key column is missing from the row's upper-case names; updatePS then stays null,
    // so callers must check isUpdatePossible.
    stmts.isUpdatePossible = !keys.isEmpty() && sets.length() > 0
                             && columns.keySet().containsAll(upper(keys));
    if (stmts.isUpdatePossible)
    {
      StringBuffer where = new StringBuffer();
      // The WHERE clause lists key columns in the metadata's order, the same order
      // getTableStatements binds them in.
      for (int k = 0; k < keys.size(); k++)
        where.append(k > 0 ? " AND " : "").append(keys.get(k)).append(" = ?");
      stmts.updatePS = m_conn.prepareStatement("UPDATE " + table + " SET " + sets + " WHERE "
                                               + where);
      ((OraclePreparedStatement) stmts.updatePS).setExecuteBatch(m_batchSize);
    }
    return stmts;
  }

  private static ArrayList upper(ArrayList names)
  {
    ArrayList upper = new ArrayList();
    for (int i = 0; i < names.size(); i++)
      upper.add(((String) names.get(i)).toUpperCase());
    return upper;
  }

  /** The table's primary key columns, lower case. */
  private ArrayList getPrimaryKey(String table) throws SQLException
  {
    ArrayList keys = (ArrayList) m_keys.get(table);
    if (keys == null)
    {
      keys = new ArrayList();
      // Looks up the key in schema sysman under the lower-case table name; a table not found there
      // yields an empty list, so only inserts are made for it.
      ResultSet rs = m_conn.getMetaData().getPrimaryKeys(null, "sysman", table);
      while (rs.next())
        keys.add(rs.getString("COLUMN_NAME"));
      rs.close();
      m_keys.put(table, keys);
    }
    return keys;
  }

  /** A table or column name of the upload as an SQL identifier, lower case. */
  private static String identifier(String name) throws SQLException
  {
    // Table and column names are concatenated into the SQL text instead of bound, so each must
    // match this plain identifier pattern; any other name fails with SQLException before anything
    // is prepared, and a valid one is lowered, e.g. EMD_X to emd_x.
    if (!name.matches("[A-Za-z_][A-Za-z0-9_$#]*"))
      throw new SQLException("Invalid table or column name in the upload: " + name);
    return name.toLowerCase();
  }

  /** Sends the rows waiting in every statement's batch. */
  public void flushAllStatements() throws SQLException
  {
    // Sends the queued rows of each table pair, insert before update; rows still queued by
    // batching are not executed until this call or a full batch.
    for (Iterator it = m_statements.values().iterator(); it.hasNext(); )
    {
      TableStatements stmts = (TableStatements) it.next();
      ((OraclePreparedStatement) stmts.insertPS).sendBatch();
      if (stmts.updatePS != null)
        ((OraclePreparedStatement) stmts.updatePS).sendBatch();
    }
  }

  /** Drops the table statements and their waiting rows. */
  public void clearAllStatements() throws SQLException
  {
    for (Iterator it = m_statements.values().iterator(); it.hasNext(); )
    {
      TableStatements stmts = (TableStatements) it.next();
      JDBCUtil.close(stmts.insertPS);
      JDBCUtil.close(stmts.updatePS);
    }
    // With the map empty, the next getTableStatements prepares fresh statements with the batch
    // size then current.
    m_statements.clear();
  }

  /** "name:type" of the target with the GUID, or the GUID when it is not known. */
  public String getTargetNameType(String targetGuid) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = m_conn.prepareStatement("SELECT target_name, target_type FROM mgmt_targets "
                                     + "WHERE target_guid = ?");
      stmt.setString(1, targetGuid);
      rs = stmt.executeQuery();
      // An unknown GUID falls back to the GUID itself, so the caller still gets a printable
      // string.
      return rs.next() ? rs.getString(1) + ":" + rs.getString(2) : targetGuid;
    }
    finally
    {
      JDBCUtil.close(stmt, rs);
    }
  }

  /** Logs the error against the file being loaded. */
  public void logLoadError(Exception e, String detail) throws SQLException
  {
    // Exceptions other than SQLException carry no database error code and are logged with 0.
    int code = e instanceof SQLException ? ((SQLException) e).getErrorCode() : 0;
    XMLLoader.logLoadError(m_conn, code, m_loadFile, e.getMessage(), detail, m_designator);
  }
}
